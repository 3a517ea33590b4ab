// 平台替身（stand-in）：代替平台的主实体类型
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final String mainOrg;

    public MainEntityType(String name, String table, String mainOrg) {
        super(name, table, "fid");
        this.mainOrg = mainOrg;
    }

    /** 主组织属性名 */
    public String getMainOrg() {
        return mainOrg;
    }
}
