package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's ORM row: a map of field values. A dotted name such as "model.number" is read
 * through nested reference rows unless the row holds that name itself (query results keep dotted names); a
 * plain number in a reference field reads as {id: n}.
 */
public class DynamicObject {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String property) {
        if (values.containsKey(property)) {
            return values.get(property);
        }
        int dot = property.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object ref = values.get(property.substring(0, dot));
        String rest = property.substring(dot + 1);
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get(rest);
        }
        return ref instanceof Number && "id".equals(rest) ? ref : null;
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    /** The field names this row holds. */
    public Iterable<String> getPropertyNames() {
        return values.keySet();
    }

    public String getString(String property) {
        Object v = get(property);
        return v == null ? null : v.toString();
    }

    public long getLong(String property) {
        Object v = get(property);
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String property) {
        return (int) getLong(property);
    }

    public boolean getBoolean(String property) {
        Object v = get(property);
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public BigDecimal getBigDecimal(String property) {
        Object v = get(property);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String property) {
        Object v = get(property);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(v.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date (yyyy-MM-dd): " + v, e);
        }
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        Object v = get(property);
        return v == null ? new DynamicObjectCollection() : (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
