/*
 * Checks that HistoryDepositCreateRevenueService.syncData back-fills revenue bills for historical
 * releases and redeposits. Each test seeds tables, then compares two things: the Chinese summary
 * that run() returns, and revenues(), which renders every t_cim_dptrevenue row in fid order as
 * "billno status sort srcrelease" joined by ", ".
 */
package kd.tmc.fbp.business.opservice.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.business.DbTestBase;
import kd.tmc.fbp.example.RevenueOperationHandler;

class HistoryDepositCreateRevenueServiceTest extends DbTestBase {

    @BeforeAll
    static void registerPush() {
        // Registered once for the whole class, so each syncData call in these tests finds a
        // handler under the "push2revenue" operation name.
        OperationServiceHelper.register("push2revenue", new RevenueOperationHandler());
    }

    private static void base() {
        // Finorg 10 has a type whose ftype is '0'. Finorg 11 points at type id 0, which has no
        // row, and a release booked there is later reported as suspected dirty data.
        sql("insert into t_bd_finorgtype (fid, ftype) values (1, '0')",
                "insert into t_bd_finorginfo (fid, ffinorgtypeid) values (10, 1), (11, 0)",
                "insert into t_cim_investvarieties (fid, finvesttype) values (20, 'fixed')");
    }

    private static String run() {
        return new HistoryDepositCreateRevenueService().syncData().getResult();
    }

    private static Object revenues() throws Exception {
        return value("select listagg(concat_ws(' ', fbillno, fbillstatus, frevenuesort, fsrcreleaseid), ', ')"
                + " within group (order by fid) from t_cim_dptrevenue");
    }

    @Test
    void createsRevenueForReleasesAndRedeposits() throws Exception {
        base();
        // DP4 is a redeposit generated from DP2. JH3 is booked at finorg 11. OLD already covers
        // release 201, which is JH2.
        sql("insert into t_cim_deposit (fid, fbillno, fbillstatus, fisredepositgenerate, finvestvarietiesid, ffinorginfoid,"
                        + " fsrcdepositno, fintdate) values (100, 'DP1', 'C', '0', 20, 10, ' ', null),"
                        + " (101, 'DP2', 'C', '0', 20, 10, ' ', null), (102, 'DP3', 'C', '0', 20, 10, ' ', null),"
                        + " (103, 'DP4', 'C', '1', 20, 10, 'DP2', '2024-03-01')",
                "insert into t_cim_release (fid, fbillno, ffinbillno, finvestvarietiesid, fbillstatus, ftradechannel,"
                        + " fredeemdate, ffinorginfoid, fisrevenue) values (200, 'JH1', 100, 20, 'C', 'offline', '2024-02-01', 10, '1'),"
                        + " (201, 'JH2', 101, 20, 'C', 'offline', '2024-02-02', 10, '1'),"
                        + " (202, 'JH3', 102, 20, 'C', 'offline', '2024-02-03', 11, '1')",
                "insert into t_cim_dptrevenue (fid, fbillno, fbillstatus, floanbillno, frevenuesort, fsrcreleaseid)"
                        + " values (300, 'OLD', 'C', 'DP2', 'redeem_revenue', 201)");

        // JH3 fails and JH2 is skipped because OLD already points at 201, so only JH1 counts on
        // the release side. DP4 gives the one redeposit bill.
        assertEquals("解活单部分单号[JH3]生成收益单失败,疑是脏数据，请检查。解活单部分成功补充生成收益单共[1]笔。"
                + "续存单部分成功补充生成收益单共[1]笔。", run());
        // New bills are numbered "SY-" plus the deposit number. The redeposit bill names its
        // source deposit DP2 and has fsrcreleaseid 0, and OLD is left untouched.
        String created = "OLD C redeem_revenue 201, SY-DP1 C redeem_revenue 200, SY-DP2 C redeposit_revenue 0";
        assertEquals(created, revenues());
        assertEquals("cim_release 200 cim_dptrevenue", value("select concat_ws(' ', fsrcentity, fsrcid, ftargetentity)"
                + " from t_botp_billrelation where ftargetid = (select fid from t_cim_dptrevenue where fsrcreleaseid = 200)"));

        // A second run adds nothing, so the rows checked below are the same as after the first
        // run.
        assertEquals("解活单部分单号[JH3]生成收益单失败,疑是脏数据，请检查。解活单部分成功补充生成收益单共[0]笔。"
                + "续存单部分历史数据已全部升级。", run());
        assertEquals(created, revenues());
    }

    @Test
    void auditsOnlyAuditedBillsAndReportsFailedPush() throws Exception {
        base();
        sql("insert into t_cim_deposit (fid, fbillno, fbillstatus, fisredepositgenerate, finvestvarietiesid, ffinorginfoid,"
                        + " fsrcdepositno) values (100, 'DP1', 'C', '0', 20, 10, ' '), (101, 'DP2', 'C', '0', 20, 10, ' '),"
                        + " (103, 'DP4', 'B', '1', 20, 10, 'DP1'), (104, 'DP5', 'B', '1', 20, 10, 'NONE')",
                "insert into t_cim_release (fid, fbillno, ffinbillno, finvestvarietiesid, fbillstatus, ftradechannel,"
                        + " fbebankstatus, ffinorginfoid, fisrevenue) values (200, 'JH1', 100, 20, 'C', 'online', 'TS', 10, '1'),"
                        + " (201, 'JH2', 101, 20, 'C', 'online', 'PD', 10, '1'), (202, 'JH3', 999, 20, 'C', 'offline', ' ', 10, '1'),"
                        + " (203, 'JH4', 101, 20, 'B', 'offline', ' ', 10, '0'), (204, 'JH5', 101, 20, 'C', ' ', ' ', 10, '1')");

        // JH3 points at deposit 999, which has no row.
        assertEquals("解活单部分单号[JH3]生成收益单失败：存单不存在：cim_deposit。解活单部分成功补充生成收益单共[2]笔。"
                + "续存单部分成功补充生成收益单共[1]笔。", run());
        // JH1 (online, bank status TS) gets an audited bill and JH2 (status PD) gets one in status
        // A. Unaudited DP4 yields an A redeposit bill under its source DP1, while DP5 yields none.
        // JH4 and JH5 produce neither a bill nor an error.
        assertEquals("SY-DP1 C redeem_revenue 200, SY-DP2 A redeem_revenue 201, SY-DP1 A redeposit_revenue 0",
                revenues());
    }

    @Test
    void noticeDepositAndSettlementCentreDepositGetTheirRevenueBills() throws Exception {
        base();
        // JH1 uses the 'notice' variety against notice deposit 110. JH2 is booked at finorg 12,
        // whose type has ftype '6', against t_ifm_deposit row 120.
        sql("insert into t_bd_finorgtype (fid, ftype) values (2, '6')",
                "insert into t_bd_finorginfo (fid, ffinorgtypeid) values (12, 2)",
                "insert into t_cim_investvarieties (fid, finvesttype) values (21, 'notice')",
                "insert into t_cim_noticedeposit (fid, fbillno) values (110, 'TZ1')",
                "insert into t_ifm_deposit (fid, fbillno) values (120, 'JS1')",
                "insert into t_cim_release (fid, fbillno, ffinbillno, finvestvarietiesid, fbillstatus, ftradechannel,"
                        + " fredeemdate, ffinorginfoid, fisrevenue) values (210, 'JH1', 110, 21, 'C', 'offline', '2024-04-01', 10, '1'),"
                        + " (220, 'JH2', 120, 20, 'C', 'offline', '2024-04-02', 12, '1')");

        assertEquals("解活单部分成功补充生成收益单共[2]笔。续存单部分历史数据无需升级。", run());
        assertEquals("SY-TZ1 C redeem_revenue 210", revenues());
        // The finorg-12 release's bill goes to t_ifm_dptrevenue rather than t_cim_dptrevenue.
        assertEquals("SY-JS1 C redeem_revenue 220", value("select concat_ws(' ', fbillno, fbillstatus, frevenuesort,"
                + " fsrcreleaseid) from t_ifm_dptrevenue"));
    }

    @Test
    void nothingToUpgrade() {
        // With no rows seeded at all, neither part has anything to upgrade.
        assertEquals("解活单部分历史数据无需升级。续存单部分历史数据无需升级。", run());
    }
}
