/*
 * Emptiness test that treats blank text and numeric zero as empty. isNoEmpty and isAnyoneEmpty
 * both go through isEmpty.
 */
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 判空工具：null、空白文本、空集合/Map/数组、数值零均视为空
 */
public class EmptyUtil {

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Whitespace-only text counts as empty, for example "  ".
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof BigDecimal) {
            // BigDecimal is tested by sign, so 0.00 is empty whatever its scale.
            return ((BigDecimal) obj).signum() == 0;
        }
        if (obj instanceof Number) {
            // Other numbers, such as a Long 0 or 0.0, are empty when their double value is zero.
            // Objects of any other kind are never empty.
            return ((Number) obj).doubleValue() == 0;
        }
        return false;
    }

    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * 任一参数为空即返回 true
     */
    public static boolean isAnyoneEmpty(Object... objs) {
        // A null varargs array counts as empty. An empty argument list returns false, because no
        // argument is empty.
        if (objs == null) {
            return true;
        }
        for (Object obj : objs) {
            if (isEmpty(obj)) {
                return true;
            }
        }
        return false;
    }
}
