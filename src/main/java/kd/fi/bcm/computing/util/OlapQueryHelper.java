/*
 * Bridge to the OLAP connection: queryData runs a select and flattens the cell set into row maps,
 * and saveData writes a batch of cells through a writer. Both rely on position: the i-th member in
 * a key belongs to the i-th dimension of the command.
 */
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
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * 多维数据查询与写入
 */
public class OlapQueryHelper {

    /**
     * One map per result row: selected dimension number -> member number, plus the (first) measure -> value.
     */
    public static List<Map<String, Object>> queryData(SelectCommandInfo command, OlapConnection olapConnection) {
        CellSet cellSet = new OlapCommand(olapConnection, command).executeCellSet(StringMetadataBuilder.INSTANCE);
        // Only the first measure is read, and a command with no measures throws here.
        String measure = command.getMeasures().get(0);
        List<Map<String, Object>> rows = new ArrayList<>();
        Iterator<kotlin.Pair<MembersKey, Object>> entries = cellSet.getMetricEntries(measure);
        while (entries.hasNext()) {
            kotlin.Pair<MembersKey, Object> entry = entries.next();
            // A LinkedHashMap keeps the dimensions in command order, with the measure last.
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < command.getDims().size(); i++) {
                row.put(command.getDims().get(i), entry.getFirst().get(i));
            }
            row.put(measure, entry.getSecond());
            rows.add(row);
        }
        return rows;
    }

    /**
     * 写入单元格：键为各维度成员（按 dims 顺序），值为空时清除该单元格
     */
    public static void saveData(OlapConnection olapConnection, List<String> dims, Map<List<String>, ?> cells) {
        SaveCommandInfo save = new SaveCommandInfo();
        save.setDimensions(dims.toArray(new String[0]));
        // Every write goes to the money measure, whatever the caller's dims.
        save.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // try-with-resources closes the writer even when a row fails.
        try (OlapDataWriter writer = new OlapCommand(olapConnection, save).CreateWriter()) {
            cells.forEach((members, value) -> {
                // Writer rows hold the value first, then the members in dims order: members [E1,
                // Cash] with value 100 become [100, E1, Cash].
                Object[] values = new Object[members.size() + 1];
                values[0] = value;
                for (int i = 0; i < members.size(); i++) {
                    values[i + 1] = members.get(i);
                }
                writer.setValues(values);
            });
            // Flushes before the try block closes the writer.
            writer.flush();
        }
    }
}
