/*
 * Maps financial institution categories to their type codes; GuaranteeUseHelper compares BANK with
 * finorgtype.type to tell banks apart.
 */
package kd.tmc.fbp.common.enums;

/**
 * 金融机构类别枚举（值为 bd_finorgtype.type 中保存的代码）
 */
public enum FinOrgTypeEnum {
    /** 银行 */
    BANK("0"),
    /** 结算中心 */
    CLEARINGHOUSE("6");

    private final String value;

    FinOrgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
