/*
 * Tests the financing upgrade jobs. The contract and initial-bill upgrades fill the name, a y-m-d
 * term text, and a creditor type derived from the finance org type, and they add one project entry
 * row. The contract upgrade also copies creditor and debtor fields down the loan, repayment,
 * interest and preinterest chain. A separate job splits repayment and interest amounts among sl
 * bank rows in proportion to their lent amounts. Most tests run a job twice to check that a repeat
 * run changes nothing.
 */
package kd.tmc.fbp.business.opservice.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.tmc.fbp.business.DbTestBase;
import kd.tmc.fbp.common.init.SyncDataResult;

class FinancingUpgradeTest extends DbTestBase {

    /**
     * Finance org type 1 has ftype '0' and type 2 has ftype '1'. The upgrades map the first to
     * creditor type bank and the second to finorg.
     */
    private static final String BANKS = "insert into t_bd_finorgtype (fid, ftype) values (1, '0'), (2, '1')";
    /**
     * Finance orgs 11 and 13 are of type 1; org 12 is of type 2.
     */
    private static final String FINORGS = "insert into t_bd_finorginfo (fid, ffinorgtypeid) values (11, 1), (12, 2), (13, 1)";

    /** 按 fid、fseq 顺序拼出“列1/列2”，以空格分隔 */
    private static Object list(String table, String a, String b) throws Exception {
        // Casting to int prints decimal amounts as whole numbers; for example, 180.00 becomes 180.
        return value("select listagg(cast(" + a + " as int) || '/' || cast(" + b + " as int), ' ') within group (order by fid, fseq) from " + table);
    }

    @Test
    void contractUpgradeFillsContractsAndCopiesToDownstreamBills() throws Exception {
        // Contract 100 has dates, finance org 11, project 7, and full creditor and debtor data.
        // Contract 101 has no dates, org 12 and project 0. Loan bill 200 comes from contract 100,
        // and the repayment, interest and preinterest bills come from 200.
        sql(BANKS, FINORGS, "insert into t_bd_org (fid) values (3), (4)",
                "insert into t_cfm_loancontractbill (fid, fbillno, fbillstatus, floantype, fstartdate, fenddate, ffinorginfoid,"
                        + " flendernature, fprojectid, fcreditortype, fcreditor, ftextcreditor, fdebtortype, fdebtor, forgid, fcreditorgid) values"
                        + " (100, 'HT-1', 'C', 'loan', '2023-01-15', '2024-03-20', 11, 'outgroup', 7, 'bank', 11, 'Bank A', 'org', 3, 3, 4),"
                        + " (101, 'HT-2', 'A', 'loan', null, null, 12, 'outgroup', 0, ' ', 0, ' ', ' ', 0, 3, 0)",
                "insert into t_cfm_loanbill (fid, fsourcebillid) values (200, 100)",
                "insert into t_cfm_repaymentbill (fid, fsourcebillid) values (300, 200)",
                "insert into t_cfm_interestbill (fid, fsourcebillid) values (400, 200)",
                "insert into t_cfm_preinterestbill (fid, fsourcebillid) values (500, 200)");

        // The second run must not add a second project row, which the count below checks.
        assertEquals("upgrade success", new CfmContractUpgradeDataService().syncData().getResult());
        new CfmContractUpgradeDataService().syncData();

        // Contract 100 gets its bill number as its name and term 1y2m5d, since 2023-01-15 to
        // 2024-03-20 is 1 year, 2 months and 5 days. It keeps creditor type bank. Contract 101
        // keeps a blank name and term and gets finorg from org 12's type.
        assertEquals("HT-1,1y2m5d,bank| , ,finorg", value("select listagg(concat_ws(',', fcontractname, fterm, fcreditortype), '|')"
                + " within group (order by fid) from t_cfm_loancontractbill"));
        // Only contract 100, with a nonzero project, gets a project row.
        assertEquals(7L, value("select fe_projectid from t_cfm_loancontractbill_pj where fid = 100"));
        assertEquals(1L, value("select count(*) from t_cfm_loancontractbill_pj"));
        // Loan, repayment and interest bills take all seven creditor, debtor and org fields. The
        // repayment and interest bills reach the contract through loan bill 200.
        for (String t : new String[]{"t_cfm_loanbill", "t_cfm_repaymentbill", "t_cfm_interestbill"}) {
            assertEquals("bank 11 Bank A org 3 3 4", value("select concat_ws(' ', fcreditortype, fcreditor, ftextcreditor,"
                    + " fdebtortype, fdebtor, forgid, fcreditorgid) from " + t));
        }
        // The preinterest bill takes only the creditor fields and the org.
        assertEquals("bank 11 Bank A 3", value("select concat_ws(' ', fcreditortype, fcreditor, ftextcreditor, forgid) from t_cfm_preinterestbill"));
    }

    @Test
    void initBillUpgradeFillsTermsTypeAndOneProjectRow() throws Exception {
        // Init bill 600 has dates, org 11 and project 7. Bill 601 has no dates and has org 12.
        // Loan entry 1 runs from 2023-02-01 to 2023-08-01.
        sql(BANKS, FINORGS,
                "insert into t_cfm_initbill (fid, fstartdate, fenddate, ffinorginfoid, flendernature, fprojectid) values"
                        + " (600, '2023-01-15', '2024-03-20', 11, 'outgroup', 7), (601, null, null, 12, 'outgroup', 0)",
                "insert into t_cfm_initbill_loanentry (fentryid, fid, fseq, floaddate, fexpiredate) values (1, 600, 1, '2023-02-01', '2023-08-01')");

        assertEquals("upgrade success", new CfmInitBillUpgradeDataService().syncData().getResult());
        new CfmInitBillUpgradeDataService().syncData();

        // Bill 600 gets term 1y2m5d and creditor type bank; bill 601 keeps a blank term and gets
        // finorg.
        assertEquals("1y2m5d,bank| ,finorg", value("select listagg(concat_ws(',', fterm, fcreditortype), '|')"
                + " within group (order by fid) from t_cfm_initbill"));
        // The entry term is 0y6m0d, exactly six months.
        assertEquals("0y6m0d", value("select floanterm from t_cfm_initbill_loanentry"));
        // The first group is bill 600 with project 7 and a count of one, despite the second run.
        assertEquals("600 7 1", value("select concat_ws(' ', fid, fe_projectid, count(*)) from t_cfm_initbill_pj group by fid, fe_projectid"));
    }

    @Test
    void pagedUpgradeReachesRowsBeyondTheFirstPage() throws Exception {
        // Inserts 201 contracts, each spanning exactly one year, so a job that reads in pages must
        // go past a first page of 200.
        sql("insert into t_cfm_loancontractbill (fid, fbillno, fbillstatus, fstartdate, fenddate) values "
                + IntStream.rangeClosed(1, 201).mapToObj(i -> "(" + i + ", 'N" + i + "', 'C', '2023-01-01', '2024-01-01')")
                .collect(Collectors.joining(",")));

        new CfmContractUpgradeDataService().syncData();

        // No contract may keep a blank name or a term other than 1y0m0d, which fails if any row is
        // skipped.
        assertEquals(0L, value("select count(*) from t_cfm_loancontractbill where fcontractname = ' ' or fterm <> '1y0m0d'"));
    }

    @Test
    void slbankUpgradeSplitsRepaymentsAndInterestsByLentAmount() throws Exception {
        // Repayment 301 (sl) pays 300 on loan 200, whose sl rows lent 600 (MB, bank 11) and 400
        // (PB, bank 13). Interest 401 (payprinandinte, amount 10, converted 70) names repayment
        // 301. Interest 402 has preset shares 5/35 and 4/28 and is also listed in batch 700.
        sql("insert into t_bd_currency (fid, famtprecision) values (5, 2)", "insert into t_bd_finorginfo (fid) values (11), (13)",
                "insert into t_cfm_loanbill (fid) values (200)",
                "insert into t_cfm_repaymentbill (fid, fbillstatus, floantype, fcurrencyid) values (301, 'C', 'sl', 5)",
                "insert into t_cfm_repaymentbill_loans (fentryid, fid, fseq, fe_loanbillid, fe_repayamount) values (1, 301, 1, 200, 300)",
                "insert into t_cfm_repaymentbill_slentryentity (fentryid, fid, fseq, fs_loanbillnoid, fs_loanamount, fs_bankrole, fs_bankid)"
                        + " values (1, 301, 1, 200, 600, 'MB', 11), (2, 301, 2, 200, 400, 'PB', 13)",
                "insert into t_cfm_interestbill (fid, fbillstatus, floantype, finstbillctg, fcurrencyid, floancurrencyid, fconvertrate,"
                        + " fsourcebillid, frepaymentid, factualinstamt, fconvertintamt) values"
                        + " (401, 'C', 'sl', 'payprinandinte', 5, 5, 7, 200, 301, 10, 70), (402, 'C', 'sl', 'interest', 5, 5, 7, 200, 0, 10, 70)",
                "insert into t_cfm_interestbill_slentryentity (fentryid, fid, fseq, fs_bankrole, fs_bankid, fs_repayinst, fs_loanamount,"
                        + " fs_convertintamt) values (1, 401, 1, 'MB', 11, 0, 600, 0), (2, 401, 2, 'PB', 13, 0, 400, 0),"
                        + " (3, 402, 1, 'MB', 11, 5, 600, 35), (4, 402, 2, 'PB', 13, 4, 400, 28)",
                "insert into t_cfm_intbill_batch_loan (fid) values (700)",
                "insert into t_cfm_intbill_batch_loan_entry (fentryid, fid, fseq, fintbillid, floanbillid) values (1, 700, 1, 402, 200)",
                "insert into t_cfm_intbill_batch_loan_slentryentity (fentryid, fid, fseq, fs_loanbillnoid, fs_repayinst, fs_convertintamt,"
                        + " fs_bankid) values (1, 700, 1, 200, 5, 35, 11), (2, 700, 2, 200, 4, 28, 13)");

        SyncDataResult result = new SlbankRepayintUpdateService().syncData();

        // Three bills are updated, and their ids are reported in order.
        assertEquals(3, result.getSuccessCount());
        assertEquals("301,401,402", result.getResult());
        // Splitting 600:400 turns repayment 300 into 180 and 120, and interest 10 from bill 401
        // into 6 and 4.
        assertEquals("180/6 120/4", list("t_cfm_repaymentbill_slentryentity", "fs_repayamount", "fs_repayinst"));
        // Both interest bills now split 10 as 6/4 and the converted 70 as 42/28, at rate 7,
        // replacing 402's earlier 5/4 and 35/28.
        assertEquals("6/42 4/28 6/42 4/28", list("t_cfm_interestbill_slentryentity", "fs_repayinst", "fs_convertintamt"));
        // Batch 700's rows for bill 402 take the same new split.
        assertEquals("6/42 4/28", list("t_cfm_intbill_batch_loan_slentryentity", "fs_repayinst", "fs_convertintamt"));
        // A second run updates no bill.
        assertEquals(0, new SlbankRepayintUpdateService().syncData().getSuccessCount());
    }

    @Test
    void slbankInterestWithoutLentAmountGoesToTheMainBank() throws Exception {
        // Interest 403 has rows with no lent amounts.
        sql("insert into t_bd_currency (fid, famtprecision) values (5, 2)",
                "insert into t_cfm_interestbill (fid, fbillstatus, floantype, finstbillctg, fcurrencyid, floancurrencyid, fconvertrate,"
                        + " factualinstamt, fconvertintamt) values (403, 'C', 'sl', 'interest', 5, 5, 7, 10, 70)",
                "insert into t_cfm_interestbill_slentryentity (fentryid, fid, fseq, fs_bankrole, fs_repayinst, fs_loanamount,"
                        + " fs_convertintamt) values (1, 403, 1, 'MB', 0, 0, 0), (2, 403, 2, 'PB', 0, 0, 0)");

        assertEquals("403", new SlbankRepayintUpdateService().syncData().getResult());
        // With nothing to split by, the whole 10 and 70 go to the MB row, and the PB row gets 0.
        assertEquals("10/70 0/0", list("t_cfm_interestbill_slentryentity", "fs_repayinst", "fs_convertintamt"));
    }
}
