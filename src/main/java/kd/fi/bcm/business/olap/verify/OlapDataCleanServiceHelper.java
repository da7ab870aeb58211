package kd.fi.bcm.business.olap.verify;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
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
        String[] dims = MemberReader.getDimensionShortNumber2NumberMap(modelNum).values().toArray(new String[0]);
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(dims);
        select.addFilter(PresetConstant.ENTITY_DIM, entity);
        select.addFilter(PresetConstant.SCENE_DIM, scenario);
        select.addFilter(PresetConstant.FY_DIM, year);
        select.addFilter(PresetConstant.PERIOD_DIM, period);
        select.addFilter(PresetConstant.CURRENCY_DIM, currency);
        select.addFilter(PresetConstant.PROCESS_DIM, process);
        if (scope != null) {
            for (DimensionFilterItem filter : scope.getFilters()) {
                select.addFilter(filter.getName(), filter.getValues().toArray(new String[0]));
            }
        }
        select.addMeasures(measure);
        SaveCommandInfo save = new SaveCommandInfo();
        save.setDimensions(dims);
        save.setMeasures(new String[]{measure});
        OlapConnection conn = RuleExecuteServiceHelper.getOlapConnection(modelNum);
        conn.Open();
        try (OlapDataWriter writer = new OlapCommand(conn, save).CreateWriter()) {
            // 写入空值即清除该单元格
            for (Map<String, Object> cell : OlapQueryHelper.queryData(select, conn)) {
                Object[] values = new Object[dims.length + 1];
                for (int i = 0; i < dims.length; i++) {
                    values[i + 1] = cell.get(dims[i]);
                }
                writer.setValues(values);
            }
            writer.flush();
        } finally {
            conn.Close();
        }
        return new ArrayList<>(0);
    }
}
