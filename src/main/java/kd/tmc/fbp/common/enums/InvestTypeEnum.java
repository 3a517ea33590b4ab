/*
 * Lists the forms of deposit placement, each with a lowercase constant name equal to its stored
 * value.
 */
package kd.tmc.fbp.common.enums;

/**
 * 存放形式（投资品种类型）枚举
 */
public enum InvestTypeEnum {
    /** 通知存款 */
    notice("notice"),
    /** 定期存款 */
    fixed("fixed"),
    /** 结构性存款 */
    structure("structure"),
    /** 大额存单 */
    huge("huge");

    private final String value;

    InvestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否通知存款
     */
    public static boolean isNotice(String investType) {
        // Compares the stored text, so null or any other form gives false.
        return notice.value.equals(investType);
    }
}
