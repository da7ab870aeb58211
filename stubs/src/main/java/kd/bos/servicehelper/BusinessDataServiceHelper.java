package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's business-data service: loads one in-memory row by primary key or by filter.
 * loadSingle gives the whole row; the cache loads give a copy with the primary key and the selected fields.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        DynamicObject row = loadSingle(pk, entityName);
        return row == null ? null : withId(row, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        for (DynamicObject row : DataStore.rows(entityName)) {
            if (QFilter.testAll(row, filters)) {
                return withId(row, selectProperties);
            }
        }
        return null;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        QFilter byId = new QFilter("id", "=", pk);
        for (DynamicObject row : DataStore.rows(entityName)) {
            if (byId.test(row)) {
                return row;
            }
        }
        return null;
    }

    private static DynamicObject withId(DynamicObject row, String selectProperties) {
        DynamicObject copy = QueryServiceHelper.select(row, selectProperties, false);
        copy.set("id", row.get("id"));
        return copy;
    }
}
