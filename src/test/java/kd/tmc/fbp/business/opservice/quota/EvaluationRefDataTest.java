/*
 * Tests each IEvaluationRefData implementation by seeding its source tables and calling run. run
 * adds shared currency, rate, finorg and org rows, then asks for one June 2026 figure for finorg
 * 10. Every test expects a single item. Amounts come back with two decimals in currency 1, with
 * currency 2 converted at 7; for example, 170.00 is 100 + 10 × 7.
 */
package kd.tmc.fbp.business.opservice.quota;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.sdk.tmc.tmbrm.extpoint.IEvaluationRefData;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataRequest;
import kd.tmc.fbp.business.DbTestBase;
import kd.tmc.fbp.common.util.DateUtils;

/** 机构 10（分支 11），组织 100、101，期间 2026-06；汇率 2→1：6（2019）、7（2020）、9（2099），取今天前最近的 7 */
class EvaluationRefDataTest extends DbTestBase {

    static String run(IEvaluationRefData job) {
        // Only currency 2 has rates to currency 1, so any other currency has no rate;
        // missingRateFails relies on this.
        sql("insert into t_bd_currency (fid) values (1), (2)",
                "insert into t_bd_exrate (fid, fcurrencyid, ftocurrencyid, fexcval, feffectdate) values "
                        + "(1, 2, 1, 6, '2019-01-01'), (2, 2, 1, 7, '2020-01-01'), (3, 2, 1, 9, '2099-01-01')",
                "insert into t_bd_finorginfo (fid) values (10), (11)", "insert into t_bd_org (fid) values (100), (101)");
        RefDataRequest request = new RefDataRequest();
        request.setKey("k");
        // Only finorg 10 is asked for. finOrgIdMap below widens it to 10 and its branch 11, so
        // rows at bank 11 count toward item 10.
        request.setFinOrgIds(List.of(10L));
        request.setFromDate(DateUtils.stringToDate("2026-06-01", "yyyy-MM-dd"));
        request.setToDate(DateUtils.stringToDate("2026-06-30", "yyyy-MM-dd"));
        Map<String, Object> ext = new HashMap<>();
        // Rows whose org is outside 100 and 101, such as org 200, are left out.
        ext.put("allOrgIds", List.of(100L, 101L));
        ext.put("finOrgIdMap", new HashMap<>(Map.of(10L, Set.of(10L, 11L))));
        request.setExtMap(ext);
        List<RefDataItem> items = job.getDataItemValue(request);
        // Exactly one item is returned, for finorg 10, carrying the request key "k" as its index
        // number.
        assertEquals("[10 k]", items.stream().map(i -> i.getFinOrgId() + " " + i.getRefIndexNo()).toList().toString());
        return items.get(0).getValue();
    }

    static void accounts() {
        // 3 个实账户（2 个在同一银行且开通银企），排除：虚账户、他行、组织外
        sql("insert into t_am_accountbank (fid, fbankid, fisvirtual, fissetbankinterface, fcreateorgid) values "
                + "(1, 10, '0', '1', 100), (2, 11, '0', '0', 101), (3, 10, '1', '1', 100), (4, 20, '0', '1', 100), (5, 10, '0', '1', 200), "
                + "(6, 10, '0', '1', 101)");
    }

    @Test
    void bankAccounts() {
        accounts();
        // Accounts 1, 2 and 6 count. Virtual account 3, bank-20 account 4 and org-200 account 5
        // drop out.
        assertEquals("3", run(new TotalBankAccountRefData()));
    }

    @Test
    void connectAccounts() {
        accounts();
        // Of those three accounts, only 1 and 6 have the bank interface set.
        assertEquals("2", run(new TotalConnectAccountRefData()));
    }

    static void creditLimits() {
        // 100 人民币 + 10 美元；排除：已关闭、未审核、他行
        sql("insert into t_cfm_creditlimit (fid, fbanktype, fbankid, fstatus, forgid, fisclose, fcurrencyid, ftotalamt) values "
                + "(1, 'bd_finorginfo', 10, 'C', 100, '0', 1, 100), (2, 'bd_finorginfo', 11, 'C', 101, '0', 2, 10), "
                + "(3, 'bd_finorginfo', 10, 'C', 100, '1', 1, 1000), (4, 'bd_finorginfo', 10, 'A', 100, '0', 1, 1000), "
                + "(5, 'bd_finorginfo', 20, 'C', 100, '0', 1, 1000)");
    }

    @Test
    void creditAmount() {
        creditLimits();
        // Limits 1 and 2 count: 100 + 10 × 7 = 170.00.
        assertEquals("170.00", run(new TotalCreditAmountRefData()));
    }

    @Test
    void creditUse() {
        creditLimits();
        // 期末最后一天 10 点的 50 + 5 美元；排除：期后、他行额度
        sql("insert into t_cfm_credituse (fid, fcreditlimitid, fcurrencyid, famount, fstartdate) values "
                + "(1, 1, 1, 50, '2026-06-30 10:00'), (2, 2, 2, 5, '2026-06-10'), (3, 1, 1, 1000, '2026-07-01'), (4, 5, 1, 1000, '2026-06-10')");
        // 50 + 5 × 7 = 85.00. The 10:00 use on 2026-06-30 counts, so the last day of the period
        // counts in full.
        assertEquals("85.00", run(new TotalUseLetterLimitRefData()));
    }

    @Test
    void loanAmount() {
        // 贷款 200 + 20 美元，银团本行份额 300；排除：未审核、期前、他行份额
        sql("insert into t_cfm_loanbill (fid, fbillstatus, floantype, forgid, fcreditor, fstartintdate, fcurrencyid, fdrawamount) values "
                + "(1, 'C', 'loan', 100, 10, '2026-06-05', 1, 200), (2, 'C', 'loan', 101, 11, '2026-06-06', 2, 20), "
                + "(3, 'A', 'loan', 100, 10, '2026-06-05', 1, 1000), (4, 'C', 'sl', 100, 0, '2026-06-07', 1, 500), "
                + "(5, 'C', 'loan', 100, 10, '2026-05-31', 1, 1000)",
                "insert into t_cfm_loanbill_banksyndicate_entry (fentryid, fid, fseq, fe_bankid, fe_shareamount) values (1, 4, 1, 10, 300), (2, 4, 2, 20, 200)");
        // The ordinary loans give 200 + 20 × 7 = 340. Syndicated loan 4 adds bank 10's share of
        // 300, while its bank-20 share of 200 is left out. Total: 640.00.
        assertEquals("640.00", run(new TotalLoanAmountRefData()));
    }

    static void bonds() {
        // 债券 1 人民币、2 美元、3 组织外
        sql("insert into t_cfm_loanbill_bond (fid, fbillstatus, forgid, fbizdate, fcurrencyid) values "
                + "(1, 'C', 100, '2026-06-10', 1), (2, 'C', 101, '2026-06-11', 2), (3, 'C', 200, '2026-06-12', 1)");
    }

    @Test
    void bondInvest() {
        bonds();
        sql("insert into t_cfm_loanbill_bond_investor_entry (fentryid, fid, fseq, fe_investortype, fe_investorid, fe_investamount) values "
                + "(1, 1, 1, 'bank', 10, 30), (2, 1, 2, 'finorg', 20, 999), (3, 2, 1, 'finorg', 11, 3), (4, 3, 1, 'bank', 10, 999)");
        // Bond 1 gives 30 from bank 10, not the 999 from finorg 20. Bond 2 gives 3 × 7 = 21 from
        // finorg 11. Bond 3, at org 200, gives nothing. Total: 51.00.
        assertEquals("51.00", run(new TotalBondInvestAmountRefData()));
    }

    @Test
    void bondUnderwriting() {
        bonds();
        sql("insert into t_cfm_loanbill_bond_underwriter_entry (fentryid, fid, fseq, fe_underwriterid, fe_underwriteamount) values "
                + "(1, 1, 1, 10, 40), (2, 2, 1, 11, 2), (3, 3, 1, 10, 999)");
        // 40 + 2 × 7 = 54.00; bond 3 is outside the orgs.
        assertEquals("54.00", run(new TotalBondUnderWritingAmountRefData()));
    }

    static void transDetails() {
        // 期初零点与期末 23 点各一笔；排除：期后、他行
        sql("insert into t_bei_transdetail (fid, fbankid, fcompanyid, fbizdate, fcurrencyid, fdebitamount, fcreditamount) values "
                + "(1, 10, 100, '2026-06-01', 1, 10, 5), (2, 11, 101, '2026-06-30 23:00', 2, 1, 2), "
                + "(3, 10, 100, '2026-07-01', 1, 99, 99), (4, 20, 100, '2026-06-05', 1, 99, 99)");
    }

    @Test
    void settleAmount() {
        transDetails();
        // Debit and credit are both summed: (10 + 5) + (1 + 2) × 7 = 36.00.
        assertEquals("36.00", run(new TotalSettleAmountRefData()));
    }

    @Test
    void settleCount() {
        transDetails();
        // A plain count of the two in-period rows at banks 10 and 11, with no conversion.
        assertEquals("2", run(new TotalSettleCountRefData()));
    }

    @Test
    void deposit() {
        // 存款：300 全期、100 美元 6/16 起息（15/30 天）；申购 60 于 6/11 兑付（10/30 天）
        // 排除：线上未成功、期前兑付、申购中
        sql("insert into t_cim_investvarieties (fid, finvesttype) values (1, 'fixed')",
                "insert into t_cim_deposit (fid, fbillstatus, finvestvarietiesid, ftradechannel, fbebankstatus, fintdate, fcleardate, "
                        + "forgid, ffinorginfoid, fcurrencyid, famount) values (1, 'C', 1, 'offline', ' ', '2026-01-01', null, 100, 10, 1, 300), "
                        + "(2, 'C', 1, 'online', 'TS', '2026-06-16', null, 101, 11, 2, 100), (3, 'C', 1, 'online', 'TF', '2026-01-01', null, 100, 10, 1, 1000), "
                        + "(4, 'C', 1, 'offline', ' ', '2026-01-01', '2026-05-31', 100, 10, 1, 1000)",
                "insert into t_cim_finsubscribe (fid, fbillstatus, ffinservicestatus, ftradechannel, fvaluedate, fcleardate, forgid, "
                        + "ffinorginfoid, fcurrencyid, famount) values (1, 'C', 'ok', 'offline', '2026-05-01', '2026-06-11', 100, 10, 1, 60), "
                        + "(2, 'C', 'subscribe_ing', 'offline', '2026-05-01', null, 100, 10, 1, 1000)");
        // Each amount is weighted by its days in the 30-day period: 300 + 100 × 7 × 15/30 + 60 ×
        // 10/30 = 300 + 350 + 20 = 670.00.
        assertEquals("670.00", run(new TotalDepositRefData()));
    }

    @Test
    void missingRateFails() {
        // Currency 3 has no rate to currency 1.
        sql("insert into t_cfm_creditlimit (fid, fbanktype, fbankid, fstatus, forgid, fcurrencyid, ftotalamt) values "
                + "(1, 'bd_finorginfo', 10, 'C', 100, 3, 100)");
        KDBizException e = assertThrows(KDBizException.class, () -> run(new TotalCreditAmountRefData()));
        // The conversion failure surfaces as a KDBizException whose message names both currencies.
        assertTrue(e.getMessage().startsWith("币别 3 折算到币别 1 时"), e.getMessage());
    }
}
