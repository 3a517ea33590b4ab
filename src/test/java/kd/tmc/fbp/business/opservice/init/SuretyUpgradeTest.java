package kd.tmc.fbp.business.opservice.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.tmc.fbp.business.DbTestBase;
import kd.tmc.fbp.common.init.SyncDataResult;

class SuretyUpgradeTest extends DbTestBase {

    @Test
    void frozenFlagFollowsSettlementAccount() throws Exception {
        sql("insert into t_fbd_suretybill_F (fid, fsettleaccountid, fisfinaccountfrozen) values "
                + "(1, 0, '0'), (2, 0, '0'), (3, 9, '1'), (4, 9, '0')");

        SyncDataResult result = new SuretyIsFinAcctFrozenUpdateService().syncData();

        assertEquals("success:[3],fail[0]", result.getResult());
        assertEquals("1", value("select fisfinaccountfrozen from t_fbd_suretybill_F where fid = 1"));
        assertEquals("1", value("select fisfinaccountfrozen from t_fbd_suretybill_F where fid = 2"));
        assertEquals("0", value("select fisfinaccountfrozen from t_fbd_suretybill_F where fid = 3"));
        assertEquals("0", value("select fisfinaccountfrozen from t_fbd_suretybill_F where fid = 4"));
        assertEquals(9L, value("select fsettleaccountid from t_fbd_suretybill_F where fid = 3"));
    }
}
