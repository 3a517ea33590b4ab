// 平台替身（stand-in）：银行评价引用数据项 kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem
package kd.sdk.tmc.tmbrm.extpoint.bean;

public class RefDataItem {

    private final Long finOrgId;

    private final String refIndexNo;

    private final String value;

    public RefDataItem(Long finOrgId, String refIndexNo, String value) {
        this.finOrgId = finOrgId;
        this.refIndexNo = refIndexNo;
        this.value = value;
    }

    public Long getFinOrgId() {
        return finOrgId;
    }

    public String getRefIndexNo() {
        return refIndexNo;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "RefDataItem{finOrgId=" + finOrgId + ", refIndexNo=" + refIndexNo + ", value=" + value + "}";
    }
}
