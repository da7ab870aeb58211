package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the platform's database behind the ORM: rows kept in memory by entity name. Nested maps
 * become reference rows, lists become entry collections, int values long.
 */
public final class DataStore {
    private static final Map<String, List<DynamicObject>> ROWS = new HashMap<>();
    private static long lastId;

    /** Adds a row; a row without {@code id} gets one unique in the store. */
    public static synchronized DynamicObject insert(String entity, Map<String, Object> fields) {
        DynamicObject row = toObject(fields);
        Object id = row.get("id");
        if (id == null) {
            row.set("id", ++lastId);
        } else {
            lastId = Math.max(lastId, ((Number) id).longValue());
        }
        rows(entity).add(row);
        return row;
    }

    /** The live rows of an entity. */
    public static synchronized List<DynamicObject> rows(String entity) {
        return ROWS.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static synchronized void clear() {
        ROWS.clear();
        lastId = 0;
    }

    private static DynamicObject toObject(Map<String, Object> fields) {
        DynamicObject obj = new DynamicObject();
        fields.forEach((k, v) -> obj.set(k, toValue(v)));
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static Object toValue(Object v) {
        if (v instanceof Map) {
            return toObject((Map<String, Object>) v);
        }
        if (v instanceof List) {
            DynamicObjectCollection entries = new DynamicObjectCollection();
            for (Object e : (List<Object>) v) {
                entries.add(toObject((Map<String, Object>) e));
            }
            return entries;
        }
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }
}
