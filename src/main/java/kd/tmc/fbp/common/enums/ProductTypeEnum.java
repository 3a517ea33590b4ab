/*
 * Links each business product to one bill identifier, which serves as fee product type, form id
 * and entity id alike, plus a fixed id of a product-type record. getEnumByFormId maps a form id
 * back to its constant.
 */
package kd.tmc.fbp.common.enums;

/**
 * 业务品种枚举：值（手续费明细的 feeproducttype）、表单、实体、产品类型基础资料 id
 */
public enum ProductTypeEnum {
    /** 企业借款提款 */
    LOANBILL_B_L("cfm_loanbill", 1L),
    /** 企业贷款提款 */
    LOANBILL_E_L("cfm_loanbill_e_l", 2L),
    /** 债券发行 */
    LOANBILL_BOND("cfm_loanbill_bond", 3L),
    /** 信用证开证 */
    LC_LETTER("lc_lettercredit", 4L),
    /** 信用证到单 */
    LC_ARRIVAL("lc_arrival", 5L),
    /** 信用证交单 */
    LC_PRESENT("lc_present", 6L),
    /** 福费廷 */
    LC_FORFAIT("lc_forfaiting", 7L),
    /** 授信额度（手续费明细所在的授信单据） */
    CREDITLIMIT("cfm_creditlimit", 8L);

    // 值、表单标识与实体标识取同一个单据标识
    private final String value;

    /**
     * The fixed product-type record id, numbered 1 to 8 in declaration order.
     */
    private final Long id;

    ProductTypeEnum(String value, Long id) {
        this.value = value;
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public String getFormId() {
        return value;
    }

    public String getEntity() {
        return value;
    }

    public Long getId() {
        return id;
    }

    /**
     * 根据表单标识获取枚举，未匹配返回 null
     */
    public static ProductTypeEnum getEnumByFormId(String formId) {
        for (ProductTypeEnum type : values()) {
            if (type.value.equals(formId)) {
                return type;
            }
        }
        // An unknown form id gives null, unlike ChangeInfoTypeEnum, so callers must check for it.
        // For example, cfm_loanbill_e_l maps to LOANBILL_E_L, and cfm_loancontractbill maps to
        // null.
        return null;
    }
}
