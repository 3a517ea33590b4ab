/*
 * Reads one parameter by key from tmc_appparam and returns it, trimmed, as the requested type.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 参数中心取参
 */
public class DispatchGetParamHelper {

    /**
     * 取参数值，Integer 未配置时为 0
     */
    public static <T> T getParamValue(String paramKey, Class<T> type) {
        DynamicObject param = QueryServiceHelper.queryOne("tmc_appparam", "paramvalue",
                new QFilter[]{new QFilter("paramkey", "=", paramKey)});
        String value = param == null ? null : param.getString("paramvalue");
        if (Integer.class.equals(type)) {
            // Only Integer is parsed. A missing row or a blank value becomes 0, and non-numeric
            // text makes Integer.valueOf throw NumberFormatException.
            return type.cast(EmptyUtil.isEmpty(value) ? 0 : Integer.valueOf(value.trim()));
        }
        // Every other type receives the trimmed text through cast, so a type that is neither
        // String nor Integer throws ClassCastException when a value exists.
        return type.cast(value == null ? null : value.trim());
    }
}
