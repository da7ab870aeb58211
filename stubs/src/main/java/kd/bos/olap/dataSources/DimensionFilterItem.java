package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OLAP client's dimension filter: a dimension number and its member numbers.
 */
public class DimensionFilterItem {
    private String name;
    private final List<String> values;

    public DimensionFilterItem() {
        this.values = new ArrayList<>();
    }

    public DimensionFilterItem(String name, List<String> values) {
        this.name = name;
        this.values = new ArrayList<>(values);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getValues() {
        return values;
    }
}
