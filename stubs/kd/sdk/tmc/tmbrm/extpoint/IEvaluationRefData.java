// 平台替身（stand-in）：银行评价引用数据扩展点 kd.sdk.tmc.tmbrm.extpoint.IEvaluationRefData
package kd.sdk.tmc.tmbrm.extpoint;

import java.util.List;

import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataRequest;

public interface IEvaluationRefData {

    List<RefDataItem> getDataItemValue(RefDataRequest request);
}
