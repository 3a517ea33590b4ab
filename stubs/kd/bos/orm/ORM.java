// 平台替身（stand-in）：代替平台的 ORM：字段路径按实体定义翻译成 SQL，整单加载与保存（含分录、多选基础资料行）
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.SqlDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public class ORM {
    private static final Pattern SELECT_ITEM = Pattern.compile(
            "(?i)(?:(min|max|sum|count|avg)\\((.+)\\)|([\\w.]+))(?:\\s+(?:as\\s+)?(\\w+))?");

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }

    /** 一次查询的 SQL 拼装：字段路径转列名，引用、分录、多选基础资料按需 left join */
    private static class Query {
        private final MainEntityType root;
        private final Map<String, String> joins = new LinkedHashMap<>();
        private final StringBuilder from;
        private final List<Object> params = new ArrayList<>();

        Query(String entity) {
            root = EntityMetadataCache.getDataEntityType(entity);
            from = new StringBuilder(root.getTable() + " t0");
        }

        String column(String path) {
            String[] segments = path.trim().split("\\.");
            DynamicObjectType type = root;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < segments.length; i++) {
                DynamicProperty prop = type.getProperty(segments[i]);
                if (prop == null) {
                    throw new IllegalArgumentException("字段不存在：" + type.getName() + "." + path);
                }
                prefix += "." + segments[i];
                boolean last = i == segments.length - 1;
                DynamicObjectType item = EntityMetadataCache.itemType(prop);
                if (item != null) {
                    alias = join(prefix, item.getTable(), "fid", alias + "." + type.getPkColumn());
                    type = item;
                    if (last) {
                        return alias + "." + item.getPkColumn();
                    }
                } else if (prop instanceof BasedataProp && !last
                        && !(i == segments.length - 2 && "id".equals(segments[i + 1]))) {
                    MainEntityType target = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
                    alias = join(prefix, target.getTable(), "fid", alias + "." + prop.getColumn());
                    type = target;
                } else {
                    return alias + "." + prop.getColumn();
                }
            }
            return alias + "." + type.getPkColumn();
        }

        private String join(String path, String table, String column, String on) {
            return joins.computeIfAbsent(path, p -> {
                String alias = "j" + joins.size();
                from.append(" left join ").append(table).append(' ').append(alias)
                        .append(" on ").append(alias).append('.').append(column).append(" = ").append(on);
                return alias;
            });
        }

        String where(QFilter[] filters) {
            StringJoiner where = new StringJoiner(" and ", " where ", "").setEmptyValue("");
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null) {
                        where.add(filter.toSql(this::column, params));
                    }
                }
            }
            return where.toString();
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.isBlank()) {
                return "";
            }
            StringJoiner order = new StringJoiner(", ", " order by ", "");
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                order.add(column(parts[0]) + (parts.length > 1 ? " " + parts[1] : ""));
            }
            return order.toString();
        }

        /** 选择项：path、path alias、path as alias、min|max|sum|count(path) alias；返回别名 */
        List<String> select(String fields, StringJoiner select) {
            List<String> labels = new ArrayList<>();
            for (String item : fields.split(",")) {
                Matcher m = SELECT_ITEM.matcher(item.trim());
                if (!m.matches()) {
                    throw new IllegalArgumentException("无法识别的选择项：" + item);
                }
                String label = m.group(4) != null ? m.group(4) : m.group(3) != null ? m.group(3) : item.trim();
                String column = m.group(3) != null ? column(m.group(3)) : m.group(1) + "(" + column(m.group(2)) + ")";
                select.add(column + " as \"" + label.toLowerCase() + "\"");
                labels.add(label);
            }
            return labels;
        }
    }

    private static String limit(int top) {
        return top > 0 ? " limit " + top : "";
    }

    public static DataSet queryDataSet(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Query q = new Query(entity);
        StringJoiner select = new StringJoiner(", ");
        q.select(fields, select);
        String where = q.where(filters);
        String order = q.orderBy(orderBy);
        return new SqlDataSet("select " + select + " from " + q.from + where + order + limit(top), q.params);
    }

    /** 查询普通行：引用列给出id，列名为选择项的别名（保持书写的大小写） */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Query q = new Query(entity);
        StringJoiner select = new StringJoiner(", ");
        List<String> labels = q.select(fields, select);
        String where = q.where(filters);
        String sql = "select " + select + " from " + q.from + where + q.orderBy(orderBy) + limit(top);
        DynamicObjectType rowType = new DynamicObjectType(entity, null, null);
        for (String label : labels) {
            rowType.addProperty(new DynamicProperty(label, "raw", null, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] values : rows(sql, q.params)) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < labels.size(); i++) {
                row.set(labels.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        Query q = new Query(entity);
        String where = q.where(filters);
        String order = q.orderBy(orderBy);
        String columns = order.isEmpty() ? "" : ", " + order.substring(" order by ".length()).replaceAll("(?i) (asc|desc)", "");
        String sql = "select distinct t0.fid" + columns + " from " + q.from + where + order + limit(limit)
                + (start > 0 ? " offset " + start : "");
        List<Object> ids = new ArrayList<>();
        for (Object[] values : rows(sql, q.params)) {
            ids.add(((Number) values[0]).longValue());
        }
        return ids;
    }

    public static int count(String entity, QFilter[] filters) {
        Query q = new Query(entity);
        String where = q.where(filters);
        return ((Number) rows("select count(distinct t0.fid) from " + q.from + where, q.params).get(0)[0]).intValue();
    }

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        return load(queryPrimaryKeys(entity, filters, orderBy, start, limit).toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    /** 按主键加载整单，顺序同主键 */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        if (pks.length == 0) {
            return new DynamicObject[0];
        }
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (Map.Entry<Long, DynamicObject> e : read(type, pks)) {
            byId.put((Long) e.getValue().getPkValue(), e.getValue());
        }
        return Arrays.stream(pks).map(pk -> byId.get(Long.valueOf(pk.toString()))).filter(o -> o != null)
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadReference(String entity, long id) {
        DynamicObject[] objs = load(new Object[]{id}, EntityMetadataCache.getDataEntityType(entity));
        return objs.length == 0 ? null : objs[0];
    }

    /** 读出某类型的行（主表按主键，子表按父id），连同下级行；键为父id */
    private static List<Map.Entry<Long, DynamicObject>> read(DynamicObjectType type, Object[] ids) {
        boolean child = !(type instanceof MainEntityType);
        String keyColumn = child ? "fid" : type.getPkColumn();
        List<Object[]> rows = rows("select * from " + type.getTable() + " where " + keyColumn + " in " + DB.placeholders(ids.length)
                + (type instanceof EntryType ? " order by fseq" : ""), Arrays.asList(ids));
        List<String> labels = labels(type.getTable());
        List<Map.Entry<Long, DynamicObject>> result = new ArrayList<>();
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (Object[] values : rows) {
            DynamicObject obj = new DynamicObject(type);
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicProperty prop = (DynamicProperty) p;
                if (prop.getColumn() != null) {
                    obj.set(prop.getName(), values[labels.indexOf(prop.getColumn().toLowerCase())]);
                }
            }
            result.add(Map.entry(((Number) values[labels.indexOf(keyColumn)]).longValue(), obj));
            byId.put((Long) obj.getPkValue(), obj);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType item = EntityMetadataCache.itemType((DynamicProperty) p);
            if (item != null && !byId.isEmpty()) {
                for (Map.Entry<Long, DynamicObject> e : read(item, byId.keySet().toArray())) {
                    byId.get(e.getKey()).getDynamicObjectCollection(p.getName()).add(e.getValue());
                }
            }
        }
        return result;
    }

    private static final Map<String, List<String>> LABELS = new HashMap<>();

    private static List<String> labels(String table) {
        return LABELS.computeIfAbsent(table, t -> {
            List<String> labels = new ArrayList<>();
            DB.query("select * from " + t + " where 1=0", new ArrayList<>(), labels);
            return labels;
        });
    }

    private static List<Object[]> rows(String sql, List<Object> params) {
        return DB.query(sql, params, null);
    }

    /** 保存整单：主键为0时取新id；没有该主键的行则插入，否则更新；分录与多选基础资料行整体替换 */
    public static Object[] save(DynamicObject[] objs) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : objs) {
            write(obj.getDataEntityType(), obj, null);
            pks.add(obj.getPkValue());
        }
        return pks.toArray();
    }

    private static void write(DynamicObjectType type, DynamicObject obj, Long parentId) {
        if (obj.getLong("id") == 0) {
            obj.set("id", DB.nextId());
        }
        long id = obj.getLong("id");
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (prop.getColumn() != null && !prop.getColumn().equals(type.getPkColumn())) {
                columns.add(prop.getColumn());
                values.add(dbValue(prop, obj.getRawValue(prop.getName())));
            }
        }
        if (parentId != null) {
            columns.add("fid");
            values.add(parentId);
        }
        values.add(id);
        boolean exists = !rows("select 1 from " + type.getTable() + " where " + type.getPkColumn() + " = ?",
                Arrays.asList(id)).isEmpty();
        if (exists && !columns.isEmpty()) {
            DB.update("update " + type.getTable() + " set " + String.join(" = ?, ", columns) + " = ? where "
                    + type.getPkColumn() + " = ?", values);
        } else if (!exists) {
            columns.add(type.getPkColumn());
            DB.update("insert into " + type.getTable() + " (" + String.join(", ", columns) + ") values ("
                    + "?,".repeat(columns.size() - 1) + "?)", values);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType item = EntityMetadataCache.itemType((DynamicProperty) p);
            if (item != null) {
                deleteChildren(item, Arrays.asList(id));
                int seq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    seq++;
                    if (item instanceof EntryType && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    write(item, row, id);
                }
            }
        }
    }

    private static Object dbValue(DynamicProperty prop, Object value) {
        switch (prop.getKind()) {
            case "ref":
            case "long":
            case "int":
                return value == null ? 0L : value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            case "text":
                return value == null ? " " : value.toString();
            default:
                return value;
        }
    }

    /** 删除父id下的子表行，连同其下级行 */
    private static void deleteChildren(DynamicObjectType item, Collection<Object> parentIds) {
        if (parentIds.isEmpty()) {
            return;
        }
        List<Object> childIds = new ArrayList<>();
        String marks = DB.placeholders(parentIds.size());
        for (Object[] values : rows("select " + item.getPkColumn() + " from " + item.getTable() + " where fid in " + marks,
                new ArrayList<>(parentIds))) {
            childIds.add(values[0]);
        }
        for (IDataEntityProperty p : item.getProperties()) {
            DynamicObjectType grandchild = EntityMetadataCache.itemType((DynamicProperty) p);
            if (grandchild != null) {
                deleteChildren(grandchild, childIds);
            }
        }
        DB.update("delete from " + item.getTable() + " where fid in " + marks, new ArrayList<>(parentIds));
    }

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> ids = queryPrimaryKeys(entity, filters, null, 0, -1);
        for (Object id : ids) {
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicObjectType item = EntityMetadataCache.itemType((DynamicProperty) p);
                if (item != null) {
                    deleteChildren(item, Arrays.asList(id));
                }
            }
            DB.update("delete from " + type.getTable() + " where fid = ?", Arrays.asList(id));
        }
        return ids.size();
    }
}
