/*
 * A thin facade over the platform's load, save and query services. Each method delegates directly,
 * so entity names, filters and paging behave as they do in BusinessDataServiceHelper,
 * SaveServiceHelper and QueryServiceHelper.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资金云数据服务：加载、分页加载、计数、保存
 */
public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    /**
     * 分页加载，pageIndex 从0开始；filters 为 null 时加载全部
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        // For example, pageIndex 2 with pageSize 50 asks for the third page of 50 rows.
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy, pageIndex, pageSize);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    /**
     * 按主键加载单张单据，主键可为文本；不存在时返回 null
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        // Only calls loadSingle and adds no caching of its own.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public static void save(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }

    public static int count(String entityName, QFilter[] filters) {
        // Counts by fetching every matching primary key, with no order, then taking the size of
        // that list, so the cost grows with the number of matches.
        return QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1).size();
    }
}
