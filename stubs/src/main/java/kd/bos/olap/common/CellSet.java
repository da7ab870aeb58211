package kd.bos.olap.common;

import kd.bos.olap.dataSources.OlapDataWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Stand-in for the OLAP client's select result: one value per row key (the members of the
 * selected dimensions). The cube holds a single measure, so the measure argument names it only.
 * Changed rows are written back by Save.
 */
public class CellSet {
    private final List<String> dimensions;
    private final Map<MembersKey, Object> values;
    private final Set<MembersKey> changed = new LinkedHashSet<>();

    public CellSet(List<String> dimensions, Map<MembersKey, Object> values) {
        this.dimensions = dimensions;
        this.values = values;
    }

    public int getCount() {
        return values.size();
    }

    public Object get(String[] rowKeys, String measure) {
        return values.get(new MembersKey(rowKeys));
    }

    /**
     * A null value removes the row; Save then clears its cell.
     */
    public void set(String[] rowKeys, String measure, Object value) {
        MembersKey key = new MembersKey(rowKeys);
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        changed.add(key);
    }

    /**
     * Writes every changed row as [value, members...] and flushes the writer.
     */
    public void Save(OlapDataWriter writer) {
        for (MembersKey key : changed) {
            Object[] row = new Object[key.getCount() + 1];
            row[0] = values.get(key);
            for (int i = 0; i < key.getCount(); i++) {
                row[i + 1] = key.get(i);
            }
            writer.setValues(row);
        }
        writer.flush();
        changed.clear();
    }

    public Iterator<kotlin.Pair<MembersKey, Object>> getMetricEntries(String measure) {
        List<kotlin.Pair<MembersKey, Object>> entries = new ArrayList<>();
        values.forEach((k, v) -> entries.add(new kotlin.Pair<>(k, v)));
        return entries.iterator();
    }

    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(System.lineSeparator());
        sj.add(String.join(",", dimensions));
        values.forEach((k, v) -> sj.add(k + ": " + v));
        return sj.toString();
    }
}
