/*
 * Reads per-organization application switches.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用参数工具
 */
public class TmcParameterHelper {

    /**
     * 取组织的应用布尔参数，未配置时为 false
     */
    public static boolean getAppBoolParameter(String appId, long orgId, String paramKey) {
        // Looks up the one tmc_appparam row that matches the app, the org and the key.
        DynamicObject param = QueryServiceHelper.queryOne("tmc_appparam", "paramvalue", new QFilter[]{
                new QFilter("appid", "=", appId), new QFilter("org", "=", orgId), new QFilter("paramkey", "=", paramKey)});
        // No row gives false; otherwise paramvalue is read as a boolean.
        return param != null && param.getBoolean("paramvalue");
    }
}
