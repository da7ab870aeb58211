package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OLAP client's batch level: commands that run in the order they were added.
 */
public class Level {
    private final List<CommandInfo> commands = new ArrayList<>();

    public void addCommand(CommandInfo command) {
        commands.add(command);
    }

    public List<CommandInfo> getCommands() {
        return commands;
    }
}
