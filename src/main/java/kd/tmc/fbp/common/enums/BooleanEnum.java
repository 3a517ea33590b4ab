/*
 * Holds the text form of true, which getName returns for comparison with stored change values.
 */
package kd.tmc.fbp.common.enums;

/**
 * 布尔值枚举
 */
public enum BooleanEnum {
    // 名称即变更单分录 newvalue 中保存的布尔文本
    TRUE("true");

    private final String name;

    BooleanEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
