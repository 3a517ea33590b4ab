// 平台替身（stand-in）：代替平台的金额属性
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {
    public AmountProp(String name, String column, String displayName) {
        super(name, "amount", column, displayName);
    }
}
