/*
 * Stand-in for the replication host's task manager (see README): only what the handler uses.
 */
package oracle.goldengate.util.taskmanager;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in: runs the handler's background tasks on daemon threads.
 */
public class TaskManager {
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "task-manager");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Runs the task at once.
     *
     * @param task The task.
     */
    public void scheduleTask(Callable<?> task) {
        executor.submit(task);
    }

    /**
     * Runs the task after a delay.
     *
     * @param task The task.
     * @param delayMillis The delay in milliseconds.
     */
    public void scheduleFutureTask(Callable<?> task, long delayMillis) {
        executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
