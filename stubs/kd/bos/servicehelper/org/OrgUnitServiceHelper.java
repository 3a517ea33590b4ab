// 平台替身（stand-in）：平台组织服务 kd.bos.servicehelper.org.OrgUnitServiceHelper
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    /** 根组织 id：取系统属性 tmc.rootorg.id，默认 100000 */
    public static long getRootOrgId() {
        return Long.getLong("tmc.rootorg.id", 100000L);
    }
}
