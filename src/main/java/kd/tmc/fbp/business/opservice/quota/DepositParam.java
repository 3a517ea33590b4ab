/*
 * Carries a date range and the allSubOrgIds and allFinOrgIds lists together as one value, with no
 * setters, so each field keeps what the constructor received.
 */
package kd.tmc.fbp.business.opservice.quota;

import java.util.Date;
import java.util.List;

public class DepositParam {

    private Date     fromDate;

    private Date     toDate;

    private List<Long>     allSubOrgIds;

    private List<Object> allFinOrgIds;

    /**
     * The lists are kept by reference, so later changes the caller makes to them show through the
     * getters.
     */
    public DepositParam(Date fromDate, Date toDate, List<Long> allSubOrgIds, List<Object> allFinOrgIds) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.allSubOrgIds = allSubOrgIds;
        this.allFinOrgIds = allFinOrgIds;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public List<Long> getAllSubOrgIds() {
        return allSubOrgIds;
    }

    public List<Object> getAllFinOrgIds() {
        return allFinOrgIds;
    }

}
