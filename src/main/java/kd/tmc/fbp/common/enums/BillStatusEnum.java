/*
 * Maps the bill lifecycle states (draft, submitted, audited) to the single-letter codes written to
 * billstatus.
 */
package kd.tmc.fbp.common.enums;

/**
 * 单据状态枚举
 */
public enum BillStatusEnum {
    /** 暂存 */
    SAVE("A"),
    /** 已提交 */
    SUBMIT("B"),
    /** 已审核 */
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
