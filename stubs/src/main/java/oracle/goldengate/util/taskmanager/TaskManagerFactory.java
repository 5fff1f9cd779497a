/*
 * Stand-in for the replication host's task manager (see README): only what the handler uses.
 */
package oracle.goldengate.util.taskmanager;

/**
 * Stand-in: gives the one task manager shared by the process.
 */
public class TaskManagerFactory {
    private static final TaskManager taskManager = new TaskManager();

    /**
     * @return The shared task manager.
     */
    public static TaskManager getTaskManager() {
        return taskManager;
    }
}
