// 平台替身（stand-in）：代替平台的基础资料服务：可用范围只看创建组织（createorg）
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeSub) {
        // In this stub, entityName and includeSub are ignored; the platform builds the filter from
        // the entity's use-range control.
        return new QFilter("createorg", "in", orgIds);
    }
}
