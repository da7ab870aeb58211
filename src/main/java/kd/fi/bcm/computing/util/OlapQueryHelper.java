package kd.fi.bcm.computing.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;

/**
 * 多维数据查询
 */
public class OlapQueryHelper {

    /**
     * One map per result row: selected dimension number -> member number, plus the (first) measure -> value.
     */
    public static List<Map<String, Object>> queryData(SelectCommandInfo command, OlapConnection olapConnection) {
        CellSet cellSet = new OlapCommand(olapConnection, command).executeCellSet(StringMetadataBuilder.INSTANCE);
        String measure = command.getMeasures().get(0);
        List<Map<String, Object>> rows = new ArrayList<>();
        Iterator<kotlin.Pair<MembersKey, Object>> entries = cellSet.getMetricEntries(measure);
        while (entries.hasNext()) {
            kotlin.Pair<MembersKey, Object> entry = entries.next();
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < command.getDims().size(); i++) {
                row.put(command.getDims().get(i), entry.getFirst().get(i));
            }
            row.put(measure, entry.getSecond());
            rows.add(row);
        }
        return rows;
    }
}
