/*
 * Writes bill conversion links: each call saves one botp_billrelation record holding the source
 * and target entity and id, on its own and at once, so calling it twice stores two records.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据转换关系（BOTP）工具
 */
public class TmcBotpHelper {

    /**
     * 记录源单到目标单的关联关系
     */
    public static void saveRelation(String srcEntity, long srcId, String targetEntity, Long targetId) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("botp_billrelation");
        relation.set("srcentity", srcEntity);
        relation.set("srcid", srcId);
        relation.set("targetentity", targetEntity);
        relation.set("targetid", targetId);
        SaveServiceHelper.save(new DynamicObject[]{relation});
    }
}
