package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

/**
 * 资金云公共常量
 */
public class Constants {

    /** 金额字段允许的最大值 */
    public static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999.99");

    /** 一百（百分比换算） */
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
}
