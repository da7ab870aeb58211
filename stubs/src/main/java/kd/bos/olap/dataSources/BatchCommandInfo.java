package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OLAP client's batch command: levels that run in order.
 */
public class BatchCommandInfo extends CommandInfo {
    private final List<Level> levels = new ArrayList<>();

    public void addLevel(Level level) {
        levels.add(level);
    }

    public List<Level> getLevels() {
        return levels;
    }
}
