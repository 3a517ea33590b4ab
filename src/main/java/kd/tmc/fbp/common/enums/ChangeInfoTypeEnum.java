/*
 * Lists the kinds of field a change bill can alter, each keyed by its type text; getEnumByValue
 * maps that text back to a constant.
 */
package kd.tmc.fbp.common.enums;

/**
 * 变更单变更字段类型枚举
 */
public enum ChangeInfoTypeEnum {
    /** 文本 */
    TEXT("text"),
    /** 多选基础资料 */
    MULBASEDATA("mulbasedata"),
    /** 基础资料 */
    BASEDATA("basedata"),
    /** 日期 */
    DATE("date"),
    /** 布尔 */
    BOOLEAN("boolean"),
    /** 附件 */
    ATTACHMENT("attachment");

    private final String value;

    ChangeInfoTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 根据值获取枚举，未匹配时按文本处理（不返回 null）
     */
    public static ChangeInfoTypeEnum getEnumByValue(String value) {
        for (ChangeInfoTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        // Any unknown or null value falls back to TEXT, so getEnumByValue("money") returns TEXT
        // and callers never get null.
        return TEXT;
    }
}
