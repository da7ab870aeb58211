package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.*;

public final class DataStore {
    public static DynamicObject insert(String entity, Map<String, Object> fields) { throw new UnsupportedOperationException("TODO"); }
    public static List<DynamicObject> rows(String entity) { throw new UnsupportedOperationException("TODO"); }
    public static void clear() { }
}
