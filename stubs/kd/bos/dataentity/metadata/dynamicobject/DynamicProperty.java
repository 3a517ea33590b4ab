// 平台替身（stand-in）：代替平台的动态属性：名称、类别、物理列、显示名
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    /** 类别：text, int, long, decimal, amount, date, bool, ref, mulref, entry；查询行的列为 raw */
    private final String kind;
    private final String name;
    private final String column;
    private final String displayName;

    public DynamicProperty(String name, String kind, String column, String displayName) {
        this.name = name;
        this.kind = kind;
        this.column = column;
        this.displayName = displayName == null ? name : displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }

    public String getKind() {
        return kind;
    }

    public String getColumn() {
        return column;
    }
}
