// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.DataStore;

/**
 * A schemaless data object. "x_id" reads and writes the id of the reference held under "x".
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        if (name.endsWith("_id") && !values.containsKey(name)) {
            Object value = values.get(name.substring(0, name.length() - 3));
            return value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value;
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name.endsWith("_id") ? name.substring(0, name.length() - 3) : name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number)value).longValue();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number)value).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean)value : "1".equals(value) || "true".equals(value);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date)get(name);
    }

    /** The object held, or the saved object whose id is held. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value == null || value instanceof DynamicObject ? (DynamicObject)value : DataStore.find(value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection)values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof ILocaleString ? (ILocaleString)value : new LocaleString(value.toString());
    }

    /** A copy whose entries are copied too; references stay shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((DynamicObjectCollection)value).forEach(row -> rows.add(row.copy()));
                value = rows;
            }
            copy.values.put(name, value);
        });
        return copy;
    }
}
