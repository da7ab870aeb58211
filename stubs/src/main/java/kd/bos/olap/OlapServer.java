package kd.bos.olap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the OLAP server: one in-memory cube per model number. A cell is keyed by its
 * coordinates (dimension number to member number) and holds one value.
 */
public final class OlapServer {

    private static final Map<String, Map<Map<String, String>, Object>> CUBES = new ConcurrentHashMap<>();

    /**
     * The live cells of a cube, created empty on first use.
     */
    public static Map<Map<String, String>, Object> cells(String cube) {
        return CUBES.computeIfAbsent(cube, k -> new LinkedHashMap<>());
    }

    /**
     * Sum of the cells matching every "dim@member" pair of the coordinates, null when none match.
     * Dimensions may be given by number or short number.
     */
    public static Object get(String cube, String coordinates) {
        Map<String, String> dims = dimensions(cube);
        Map<String, String> match = new HashMap<>();
        for (String part : coordinates.split(",")) {
            String[] dm = part.trim().split("@", 2);
            match.put(dims.getOrDefault(dm[0], dm[0]), dm[1]);
        }
        Object sum = null;
        for (Map.Entry<Map<String, String>, Object> cell : cells(cube).entrySet()) {
            if (cell.getKey().entrySet().containsAll(match.entrySet())) {
                sum = add(sum, cell.getValue());
            }
        }
        return sum;
    }

    /**
     * Stores a cell; a null value clears it.
     */
    public static void put(String cube, Map<String, String> coordinates, Object value) {
        if (value == null) {
            cells(cube).remove(coordinates);
        } else {
            cells(cube).put(new HashMap<>(coordinates), value);
        }
    }

    public static void clear() {
        CUBES.clear();
    }

    /**
     * Dimension number and short number to dimension number, from the model's bcm_dimension rows
     * (extended dimensions are not in the cube).
     */
    public static Map<String, String> dimensions(String cube) {
        Map<String, String> dims = new HashMap<>();
        for (DynamicObject row : DataStore.rows("bcm_dimension")) {
            if (cube.equals(row.getString("model.number")) && !row.getBoolean("isextend")) {
                dims.put(row.getString("number"), row.getString("number"));
                if (row.getString("shortnumber") != null) {
                    dims.put(row.getString("shortnumber"), row.getString("number"));
                }
            }
        }
        return dims;
    }

    /**
     * Adds two cell values: null counts as nothing, numbers add as BigDecimal.
     */
    public static Object add(Object sum, Object value) {
        if (sum == null || value == null) {
            return sum == null ? value : sum;
        }
        return decimal(sum).add(decimal(value));
    }

    public static BigDecimal decimal(Object value) {
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
