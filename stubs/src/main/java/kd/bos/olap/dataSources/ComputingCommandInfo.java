package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OLAP client's computing command: formulas run over the cells of a filtered region.
 */
public class ComputingCommandInfo extends CommandInfo {
    private List<DimensionFilterItem> filter = new ArrayList<>();
    private String mainDimName;
    private final List<AbstractLambdaExpressionItem> expressionItems = new ArrayList<>();

    public void setFilter(List<DimensionFilterItem> filter) {
        this.filter = filter;
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void setMainDimName(String mainDimName) {
        this.mainDimName = mainDimName;
    }

    public String getMainDimName() {
        return mainDimName;
    }

    /**
     * The cube holds one measure, so the main measure is not kept.
     */
    public void setMainMeaName(String mainMeaName) {
    }

    public List<AbstractLambdaExpressionItem> getExpressionItems() {
        return expressionItems;
    }
}
