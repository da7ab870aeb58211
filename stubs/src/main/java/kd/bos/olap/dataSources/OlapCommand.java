package kd.bos.olap.dataSources;

import kd.bos.olap.OlapServer;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.metadata.StringMetadataBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the OLAP client's command: runs a select, save, computing or batch command on the
 * connection's in-memory cube.
 */
public class OlapCommand {
    private final OlapConnection connection;
    private final CommandInfo command;

    public OlapCommand(OlapConnection connection, CommandInfo command) {
        this.connection = connection;
        this.command = command;
    }

    public OlapDataWriter CreateWriter() {
        return new OlapDataWriter(connection.getCube(), (SaveCommandInfo) command);
    }

    /**
     * Cells matching every filter, grouped by the selected dimensions and summed over the others;
     * with top above 0 only the first top groups are kept.
     */
    public CellSet executeCellSet(StringMetadataBuilder metadataBuilder) {
        SelectCommandInfo select = (SelectCommandInfo) command;
        Map<String, String> dims = OlapServer.dimensions(connection.getCube());
        Map<MembersKey, Object> groups = new LinkedHashMap<>();
        for (Map.Entry<Map<String, String>, Object> cell : OlapServer.cells(connection.getCube()).entrySet()) {
            if (!matches(cell.getKey(), select.getFilters(), dims)) {
                continue;
            }
            MembersKey key = new MembersKey(select.getDims().stream()
                    .map(d -> cell.getKey().get(dims.getOrDefault(d, d))).toArray(String[]::new));
            if (select.getTop() > 0 && groups.size() >= select.getTop() && !groups.containsKey(key)) {
                continue;
            }
            groups.put(key, OlapServer.add(groups.get(key), cell.getValue()));
        }
        return new CellSet(select.getDims(), groups);
    }

    private static boolean matches(Map<String, String> cell, Map<String, List<String>> filters, Map<String, String> dims) {
        for (Map.Entry<String, List<String>> filter : filters.entrySet()) {
            if (!filter.getValue().isEmpty()
                    && !filter.getValue().contains(cell.get(dims.getOrDefault(filter.getKey(), filter.getKey())))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs a computing command, or the levels of a batch command in order.
     */
    public void executeNonQuery() {
        if (command instanceof BatchCommandInfo) {
            for (Level level : ((BatchCommandInfo) command).getLevels()) {
                for (CommandInfo levelCommand : level.getCommands()) {
                    new OlapCommand(connection, levelCommand).executeNonQuery();
                }
            }
        } else {
            FelComputing.run(connection.getCube(), (ComputingCommandInfo) command);
        }
    }
}
