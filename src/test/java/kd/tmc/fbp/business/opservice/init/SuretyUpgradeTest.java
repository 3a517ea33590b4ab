/*
 * Runs the surety upgrade jobs, each an ITmcSyncData, against seeded tables and checks their
 * counts, messages and resulting columns. The three fin-org jobs share assertFinOrgUpgrade, each
 * on its own table. The frozen-flag job and SuretyBillUpgradeService are tested separately; the
 * latter goes through a fake registered with DispatchServiceHelper.
 */
package kd.tmc.fbp.business.opservice.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.business.DbTestBase;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;

class SuretyUpgradeTest extends DbTestBase {

    /** 工商银行与三张单据：两项皆空、类型空而名称自有、两项皆有；升级后前两张取基础资料，第三张不动 */
    private static void assertFinOrgUpgrade(String table, ITmcSyncData job) throws Exception {
        sql("insert into t_bd_finorginfo (fid, fname) values (100, '工商银行')",
                "insert into " + table + " (fid, ffinorginfoid, finvestorgtype, ffinorgother) values "
                        + "(1, 100, ' ', ' '), (2, 100, ' ', '自有名'), (3, 100, 'other', '某机构')");

        SyncDataResult result = job.syncData();

        // The two successes are rows 1 and 2. Row 3, whose type is already set, counts neither as
        // a success nor as a failure.
        assertEquals("2/0/执行成功。", result.getSuccessCount() + "/" + result.getFailCount() + "/" + result.getResult());
        // Row 1's blank name is filled with finorg 100's name. Row 2 keeps its own name and only
        // gains the type.
        assertEquals("bd_finorginfo:工商银行,bd_finorginfo:自有名,other:某机构", value("select listagg(finvestorgtype || ':' "
                + "|| ffinorgother, ',') within group (order by fid) from " + table));
    }

    @Test
    void suretyBillFinOrgInfo() throws Exception {
        // With no rows, the job reports that there is nothing to update; a fresh instance then
        // runs on seeded rows.
        assertEquals("没有可更新的数据。", new SuretyFinOrgInfoUpdate().syncData().getResult());
        assertFinOrgUpgrade("t_fbd_suretybill_F", new SuretyFinOrgInfoUpdate());
    }

    @Test
    void suretyAppendFinOrgInfo() throws Exception {
        assertFinOrgUpgrade("t_fbd_surety_append", new SuretyAppendFinOrgInfoUpdate());
    }

    @Test
    void suretyBatchIntFinOrgInfo() throws Exception {
        assertFinOrgUpgrade("t_fbd_intbill_batch_entry", new SuretyBatchIntFinOrgInfoUpdate());
    }

    @Test
    void frozenFlagFollowsSettlementAccount() throws Exception {
        sql("insert into t_fbd_suretybill_F (fid, fsettleaccountid, fisfinaccountfrozen) values "
                + "(1, 0, '0'), (2, 0, '0'), (3, 9, '1'), (4, 9, '0')");

        SyncDataResult result = new SuretyIsFinAcctFrozenUpdateService().syncData();

        // Three successes. Rows 1 and 2, with settlement account 0, are set to '1'. Row 3 is
        // cleared to '0'. Row 4, already '0' and with an account, is not counted.
        assertEquals("success:[3],fail[0]", result.getResult());
        assertEquals("1", value("select fisfinaccountfrozen from t_fbd_suretybill_F where fid = 1"));
        assertEquals("1", value("select fisfinaccountfrozen from t_fbd_suretybill_F where fid = 2"));
        assertEquals("0", value("select fisfinaccountfrozen from t_fbd_suretybill_F where fid = 3"));
        assertEquals("0", value("select fisfinaccountfrozen from t_fbd_suretybill_F where fid = 4"));
        // The settlement account id itself is left as it was.
        assertEquals(9L, value("select fsettleaccountid from t_fbd_suretybill_F where fid = 3"));
    }

    @Test
    void suretyBillUpgradeCallsSuretyAppService() {
        List<Object[]> calls = new ArrayList<>();
        // The fake records each call's argument array and answers TRUE.
        DispatchServiceHelper.register("fbd", "SuretyBillUpgradeService", "beforeExecuteSqlWithResult", args -> {
            calls.add(args);
            return Boolean.TRUE;
        });

        assertEquals(1, new SuretyBillUpgradeService().syncData().getSuccessCount());
        // Exactly one call was made, with four arguments that each print as empty text.
        assertEquals("[[, , , ]]", Arrays.deepToString(calls.toArray()));

        DispatchServiceHelper.unregisterAll();
        // With no handler registered, the call fails: there is no success, and the result names
        // the service and the method.
        SyncDataResult failed = new SuretyBillUpgradeService().syncData();
        assertEquals(0, failed.getSuccessCount());
        assertTrue(failed.getResult().contains("SuretyBillUpgradeService.beforeExecuteSqlWithResult"), failed.getResult());
    }
}
