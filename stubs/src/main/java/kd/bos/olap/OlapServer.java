package kd.bos.olap;

import java.util.*;

public final class OlapServer {
    public static Map<Map<String, String>, Object> cells(String cube) { throw new UnsupportedOperationException("TODO"); }
    public static Object get(String cube, String coordinates) { throw new UnsupportedOperationException("TODO"); }
    public static void put(String cube, Map<String, String> coordinates, Object value) { }
    public static void clear() { }
}
