package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OLAP client's save command: the dimensions and measures of the rows a writer
 * gets, and fixed dimension members added to every row.
 */
public class SaveCommandInfo extends CommandInfo {
    private String[] dimensions = new String[0];
    private String[] measures = new String[0];
    private final List<String[]> fixedDimensions = new ArrayList<>();

    public void setDimensions(String[] dimensions) {
        this.dimensions = dimensions;
    }

    public String[] getDimensions() {
        return dimensions;
    }

    public void setMeasures(String[] measures) {
        this.measures = measures;
    }

    public String[] getMeasures() {
        return measures;
    }

    /**
     * {dimension number, member number}
     */
    public void addfixedDimension(String[] dimAndMember) {
        fixedDimensions.add(dimAndMember);
    }

    public List<String[]> getFixedDimensions() {
        return fixedDimensions;
    }
}
