package kd.tmc.fbp.common.property;

import java.util.Arrays;
import java.util.List;

import kd.tmc.fbp.common.enums.FeeDetailSrcBillStatusEnum;

/**
 * 手续费登记单属性常量
 */
public class FeeDetailBillProp {

    /** 分录来源单据状态的全部取值（有值即为手续费明结行） */
    public static final List<String> ENTRY_SRCSTATUS_VALUE = Arrays.asList(
            FeeDetailSrcBillStatusEnum.AUDIT.getValue(), FeeDetailSrcBillStatusEnum.NOAUDIT.getValue());
}
