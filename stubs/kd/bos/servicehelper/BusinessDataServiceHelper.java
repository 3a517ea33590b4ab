// 平台替身（stand-in）：代替平台的业务数据服务，加载整单（全部字段、分录、多选基础资料行）
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** 替身总是加载整单，selectProperties 不影响结果 */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.load(entityName, filters, null, 0, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        return ORM.load(entityName, filters, orderBy, pageIndex * pageSize, pageSize);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return ORM.load(pks, type);
    }

    /** 不存在时返回null */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return ORM.loadReference(entityName, Long.parseLong(pk.toString().trim()));
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
