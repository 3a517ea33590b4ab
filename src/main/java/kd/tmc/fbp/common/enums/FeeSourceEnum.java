/*
 * Names where a fee record came from; linkgen means it was generated together with a business
 * bill.
 */
package kd.tmc.fbp.common.enums;

/**
 * 手续费来源枚举
 */
public enum FeeSourceEnum {
    /** 业务单据联动生成 */
    LINKGEN("linkgen");

    private final String value;

    FeeSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
