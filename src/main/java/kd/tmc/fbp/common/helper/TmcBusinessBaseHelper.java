/*
 * Small form-id helpers used by business bills.
 */
package kd.tmc.fbp.common.helper;

/**
 * 业务单据基础工具
 */
public class TmcBusinessBaseHelper {

    /**
     * 编辑页保存操作变量里的表单标识，没有时为空串
     */
    public static String getBillFormId(String editPageFormId) {
        // null becomes an empty string, and other values are trimmed.
        return editPageFormId == null ? "" : editPageFormId.trim();
    }

    /**
     * 表单所属应用：表单标识的前缀，如 lc_lettercredit 为 lc
     */
    public static String getAppSource(String formId) {
        // Takes the text before the first underscore. A form id without an underscore makes
        // indexOf return -1 and substring throw.
        return formId.substring(0, formId.indexOf('_'));
    }
}
