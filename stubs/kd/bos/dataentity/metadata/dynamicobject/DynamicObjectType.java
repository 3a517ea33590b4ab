// 平台替身（stand-in）：代替平台的动态实体类型：名称、物理表、主键列、属性
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final String table;
    private final String pkColumn;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String table, String pkColumn) {
        this.name = name;
        this.table = table;
        this.pkColumn = pkColumn;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(IDataEntityProperty prop) {
        properties.add(prop);
    }

    /** 属性不存在时返回null */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }
}
