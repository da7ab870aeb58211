/*
 * Clears cube data for one combination of entity, scenario, year, period, currency and process,
 * narrowed further by an optional scope. It builds a select over every dimension of the model and
 * reads all matching cells of the money measure. It then writes each cell back with a null value
 * through the same connection, which this method opens and closes.
 */
package kd.fi.bcm.business.olap.verify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.util.OlapQueryHelper;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

/**
 * 多维数据清除
 */
public class OlapDataCleanServiceHelper {

    /**
     * 清除上下文组织、情景、财年、期间、币种、过程下（再按scope过滤）的所有数据
     * @return 错误信息，清除成功时为空
     */
    public static List<String> cleanOlapData(String modelNum, String entity, String scenario, String year, String period,
            String currency, String process, ScopeInfo scope, Object ruleInternal) {
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        // Every dimension of the model is selected, so each returned cell carries a full member
        // coordinate, which the save needs to address it.
        String[] dims = MemberReader.getDimensionShortNumber2NumberMap(modelNum).values().toArray(new String[0]);
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(dims);
        select.addFilter(PresetConstant.ENTITY_DIM, entity);
        select.addFilter(PresetConstant.SCENE_DIM, scenario);
        select.addFilter(PresetConstant.FY_DIM, year);
        select.addFilter(PresetConstant.PERIOD_DIM, period);
        select.addFilter(PresetConstant.CURRENCY_DIM, currency);
        select.addFilter(PresetConstant.PROCESS_DIM, process);
        // A null scope adds no extra filters; otherwise each scope filter is added under its
        // dimension name with its member values.
        if (scope != null) {
            for (DimensionFilterItem filter : scope.getFilters()) {
                select.addFilter(filter.getName(), filter.getValues().toArray(new String[0]));
            }
        }
        select.addMeasures(measure);
        OlapConnection conn = RuleExecuteServiceHelper.getOlapConnection(modelNum);
        conn.Open();
        try {
            // 写入空值即清除该单元格
            Map<List<String>, Object> cells = new LinkedHashMap<>();
            for (Map<String, Object> cell : OlapQueryHelper.queryData(select, conn)) {
                List<String> members = new ArrayList<>(dims.length);
                for (String dim : dims) {
                    // Each returned cell map is read by the same dimension numbers used in the
                    // select.
                    members.add((String) cell.get(dim));
                }
                cells.put(members, null);
            }
            OlapQueryHelper.saveData(conn, Arrays.asList(dims), cells);
        } finally {
            // The finally block closes the connection even when the query or save throws; the
            // exception still reaches the caller.
            conn.Close();
        }
        // No errors are collected, so a normal return always gives a new empty list.
        return new ArrayList<>(0);
    }
}
