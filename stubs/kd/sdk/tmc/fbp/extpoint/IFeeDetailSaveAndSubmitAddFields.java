// 平台替身（stand-in）：手续费保存提交补充字段扩展点 kd.sdk.tmc.fbp.extpoint.IFeeDetailSaveAndSubmitAddFields
package kd.sdk.tmc.fbp.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

public interface IFeeDetailSaveAndSubmitAddFields {

    void feeDetailSaveAndSubmitAddFields(DynamicObject feeBill, DynamicObject feeBillEntryRow, DynamicObject feeDetailRow);
}
