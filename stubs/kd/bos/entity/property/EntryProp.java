// 平台替身（stand-in）：代替平台的分录属性
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private final EntryType itemType;
    private final String keyFieldId;

    public EntryProp(String name, String displayName, EntryType itemType, String keyFieldId) {
        super(name, "entry", null, displayName);
        this.itemType = itemType;
        this.keyFieldId = keyFieldId;
    }

    public EntryType getItemType() {
        return itemType;
    }

    /** 分录的关键字段，未设置时为null */
    public String getKeyFieldId() {
        return keyFieldId;
    }
}
