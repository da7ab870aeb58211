package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the OLAP client's select command: filtered cells grouped by the selected
 * dimensions (summed over the others), at most top groups when top is above 0.
 */
public class SelectCommandInfo extends CommandInfo {
    private final List<String> dims = new ArrayList<>();
    private final Map<String, List<String>> filters = new LinkedHashMap<>();
    private final List<String> measures = new ArrayList<>();
    private int top;

    public void addDims(String... dims) {
        this.dims.addAll(Arrays.asList(dims));
    }

    public List<String> getDims() {
        return dims;
    }

    public void addFilter(String dim, String... members) {
        filters.put(dim, Arrays.asList(members));
    }

    public Map<String, List<String>> getFilters() {
        return filters;
    }

    public void addMeasures(String... measures) {
        this.measures.addAll(Arrays.asList(measures));
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getTop() {
        return top;
    }
}
