// 平台替身（stand-in）：代替平台的分录类型（表有 fentryid、fid、fseq）
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    public EntryType(String name, String table) {
        super(name, table, "fentryid");
    }
}
