package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class BillChangeHistoryHelper {
    public static void addChangeHistory(Long changeBillId, String changeEntity, String billNo, String chgReason,
                                        String versionPrefix, DynamicObject srcBill, String historyTable,
                                        String historyEntity) {
        throw new UnsupportedOperationException("待实现");
    }
}
