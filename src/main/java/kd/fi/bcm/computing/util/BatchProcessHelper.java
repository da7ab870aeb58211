/*
 * Runs the task at once on the calling thread, so exceptions propagate.
 */
package kd.fi.bcm.computing.util;

/**
 * 批处理：同步执行任务
 */
public class BatchProcessHelper {

    public static void handleSync(Runnable task) {
        task.run();
    }
}
