/*
 * Maps a treasury application to its app id; GM has the id gm.
 */
package kd.tmc.fbp.common.enums;

/**
 * 资金云应用枚举
 */
public enum TmcAppEnum {
    /** 担保管理 */
    GM("gm");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
