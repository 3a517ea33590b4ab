package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class GuaranteeUseHelper {
    public static String getBizPropName(String entityName, String prop) {
        throw new UnsupportedOperationException("待实现");
    }

    public static DynamicObjectCollection getGuaranteeUseBills(long creditLimitId) {
        throw new UnsupportedOperationException("待实现");
    }

    public static Map<String, BigDecimal> getBankSyncMap(String entityName, DynamicObject bill) {
        throw new UnsupportedOperationException("待实现");
    }

    public static boolean getMultiCreditorFlag(String entityName) {
        throw new UnsupportedOperationException("待实现");
    }
}
