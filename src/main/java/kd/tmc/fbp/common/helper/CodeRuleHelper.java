/*
 * Generates bill numbers that are unique through a global id.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 编码规则工具
 */
public class CodeRuleHelper {

    /**
     * 生成单据编号：实体标识加全局序号，保证唯一
     */
    public static String generateNumber(String entityName, DynamicObject dataEntity, String orgId, String defaultNo) {
        // The result is the upper-cased entity name, a hyphen and a new global long id;
        // dataEntity, orgId and defaultNo do not affect it. For example, cfm_loanbill gives
        // CFM_LOANBILL-<id>.
        return entityName.toUpperCase() + "-" + DBServiceHelper.genGlobalLongId();
    }
}
