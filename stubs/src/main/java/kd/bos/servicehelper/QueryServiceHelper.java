package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's query service: filters the in-memory rows and returns copies holding the
 * selected fields under the names as written (so "extfield.number" stays readable); a reference field
 * selected by itself holds its id.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : DataStore.rows(entityName)) {
            if (QFilter.testAll(row, filters)) {
                result.add(select(row, selectFields, true));
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * A copy of the row with the given comma-separated fields; flat gives a selected reference field as its id,
     * as query results hold.
     */
    static DynamicObject select(DynamicObject row, String selectFields, boolean flat) {
        DynamicObject copy = new DynamicObject();
        for (String field : selectFields.split(",")) {
            Object value = row.get(field.trim());
            copy.set(field.trim(), flat && value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
        }
        return copy;
    }
}
