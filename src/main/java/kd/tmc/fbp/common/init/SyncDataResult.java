/*
 * The mutable result of a data upgrade run: its start and end time, success and failure counts and
 * a result text. The dates have setters only and are read back solely through toString, which
 * renders all five values for printing.
 */
package kd.tmc.fbp.common.init;

import java.util.Date;

/**
 * 数据升级结果
 */
public class SyncDataResult {

    private Date beginDate;

    private Date endDate;

    private int successCount;

    private int failCount;

    private String result;

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // Unset dates print as null and unset counts print as 0.
        return "SyncDataResult{beginDate=" + beginDate + ", endDate=" + endDate + ", successCount=" + successCount
                + ", failCount=" + failCount + ", result=" + result + "}";
    }
}
