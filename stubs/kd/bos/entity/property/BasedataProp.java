// 平台替身（stand-in）：代替平台的基础资料（引用）属性，列里存被引用数据的id
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String column, String displayName, String baseEntityId) {
        super(name, "ref", column, displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
