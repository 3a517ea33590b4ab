// 平台替身（stand-in）：代替平台的动态对象：按属性名或序号取值，引用在首次读取时加载
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            values.put(prop.getName(), defaultValue(prop));
        }
    }

    private Object defaultValue(DynamicProperty prop) {
        switch (prop.getKind()) {
            case "text":
                return "";
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
            case "amount":
                return BigDecimal.ZERO;
            case "bool":
                return Boolean.FALSE;
            case "mulref":
            case "entry":
                return new DynamicObjectCollection(EntityMetadataCache.itemType(prop), this);
            default:
                return null;
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public Object get(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            int dot = name.indexOf('.');
            // An unknown property name gives null here, or is followed as a dotted path; the
            // platform's DynamicObject throws for a name its type does not define.
            if (values.containsKey(name) || dot < 0) {
                return values.get(name);
            }
            Object parent = get(name.substring(0, dot));
            return parent instanceof DynamicObject ? ((DynamicObject) parent).get(name.substring(dot + 1)) : null;
        }
        Object value = values.get(name);
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            long id = toLong(value);
            value = id == 0 ? null : ORM.loadReference(((BasedataProp) prop).getBaseEntityId(), id);
            values.put(name, value);
        }
        return value;
    }

    /** 存储的原值：引用为对象或id，不触发加载 */
    public Object getRawValue(String name) {
        return values.get(name);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        // A name the type does not define is stored as given without conversion, whereas the
        // platform's DynamicObject throws instead.
        values.put(name, prop == null ? value : convert(prop.getKind(), value));
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    /** 按属性类别规整赋值：数值、布尔（'1'/"1"/"true" 为真）、引用（对象或id） */
    private static Object convert(String kind, Object value) {
        if (value == null) {
            return "bool".equals(kind) ? Boolean.FALSE : null;
        }
        switch (kind) {
            case "int":
                return (int) toLong(value);
            case "long":
                return toLong(value);
            case "decimal":
            case "amount":
                return toDecimal(value);
            case "bool":
                return isTrue(value);
            case "ref":
                return value instanceof DynamicObject ? value : (Object) toLong(value);
            case "date":
                return value instanceof Date ? new Date(((Date) value).getTime()) : value;
            default:
                return value;
        }
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String s = value.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return isTrue(get(name));
    }

    /** 布尔值：'1'、"1"、"true" 为真 */
    private static boolean isTrue(Object value) {
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof Number ? ((Number) id).longValue() : id;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
