/*
 * Fee allocation type, where notshare means the fee is not split; it is read through getValue.
 */
package kd.tmc.fbp.common.enums;

/**
 * 手续费分摊类型枚举
 */
public enum ShareTypeEnum {
    /** 不分摊 */
    NOTSHARE("notshare");

    private final String value;

    ShareTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
