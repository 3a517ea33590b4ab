/*
 * Gives the two audit states of a fee detail's source bill, audited or not, as stored text codes.
 */
package kd.tmc.fbp.common.enums;

/**
 * 手续费明细来源单据状态枚举
 */
public enum FeeDetailSrcBillStatusEnum {
    /** 已审核 */
    AUDIT("audit"),
    /** 未审核 */
    NOAUDIT("noaudit");

    private final String value;

    FeeDetailSrcBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
