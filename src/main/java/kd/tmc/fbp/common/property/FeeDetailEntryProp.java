package kd.tmc.fbp.common.property;

import java.util.Arrays;
import java.util.List;

/**
 * 业务单据手续费明细分录属性常量
 */
public class FeeDetailEntryProp {

    /** 支持手续费编号回写（手续费明结）的表单 */
    public static final List<String> FEENUMER_LIST = Arrays.asList("lc_arrival", "lc_present", "lc_forfaiting");
}
