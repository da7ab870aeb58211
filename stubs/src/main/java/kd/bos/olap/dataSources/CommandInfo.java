package kd.bos.olap.dataSources;

/**
 * Stand-in for the OLAP client's command description: the common base of select, save,
 * computing and batch commands.
 */
public abstract class CommandInfo {
}
