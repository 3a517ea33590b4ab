/*
 * Holds the bank-enterprise transaction status code, where TS marks a successful transaction and
 * is read through getValue.
 */
package kd.tmc.fbp.common.enums;

/**
 * 银企交易状态枚举
 */
public enum BeBillStatusEnum {
    /** 交易成功 */
    TS("TS");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
