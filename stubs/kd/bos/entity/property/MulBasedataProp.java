// 平台替身（stand-in）：代替平台的多选基础资料属性，行存在 fpkid、fid、fbasedataid 表中
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String displayName, String baseEntityId, String table) {
        super(name, "mulref", null, displayName);
        this.baseEntityId = baseEntityId;
        this.itemType = new DynamicObjectType(name, table, "fpkid");
        itemType.addProperty(new DynamicProperty("id", "long", "fpkid", null));
        itemType.addProperty(new BasedataProp("fbasedataid", "fbasedataid", null, baseEntityId));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
