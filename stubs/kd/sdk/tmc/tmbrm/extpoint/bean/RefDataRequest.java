// 平台替身（stand-in）：银行评价引用数据请求 kd.sdk.tmc.tmbrm.extpoint.bean.RefDataRequest
package kd.sdk.tmc.tmbrm.extpoint.bean;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class RefDataRequest {

    private String key;

    private List<Long> finOrgIds;

    private Date fromDate;

    private Date toDate;

    private Map<String, Object> extMap;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Long> getFinOrgIds() {
        return finOrgIds;
    }

    public void setFinOrgIds(List<Long> finOrgIds) {
        this.finOrgIds = finOrgIds;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }
}
