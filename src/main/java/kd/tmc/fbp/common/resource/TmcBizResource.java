/*
 * Supplies localized prompt texts for treasury business checks.
 */
package kd.tmc.fbp.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资金云业务提示资源
 */
public class TmcBizResource {

    /**
     * 金额超出最大值提示
     *
     * @param fieldName 字段显示名
     */
    public String checkAmountMaxValue(String fieldName) {
        // Loads the localized text with key TmcBizResource_0 from tmc-fbp-common, with the field
        // name placed at %s.
        return ResManager.loadKDString("%s超出最大值。", "TmcBizResource_0", "tmc-fbp-common", fieldName);
    }
}
