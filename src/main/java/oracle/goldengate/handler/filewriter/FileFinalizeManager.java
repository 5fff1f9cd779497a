package oracle.goldengate.handler.filewriter;

import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.eventhandler.EventHandlerFramework;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.taskmanager.TaskManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class handles the scheduling and monitoring of the asynchronous file
 * finalize tasks.
 *
 */
public class FileFinalizeManager {
    private static final Logger logger = LoggerFactory.getLogger(FileFinalizeManager.class);

    /**
     * Writers waiting for finalize, in the order they were added. It is a concurrent queue because
     * writer threads add to it while the finalize task polls without holding this object's
     * monitor.
     */
    private Queue<AbstractFileWriter> writerQueue = new ConcurrentLinkedQueue<AbstractFileWriter>();
    private FileWriterException fileWriterException;
    /**
     * Guarded by this object's monitor through the synchronized methods. It is true from
     * scheduling until completeTask, so at most one FileFinalizeTask runs at a time and writers
     * are finalized one by one in queue order.
     */
    private boolean finalizeTaskScheduled = false;
    private FileFinalizeTask finalizeTask;
    private EventHandlerFramework eventHandlerFW;
    private TableMetaData tableMetadata;
    private FileWriterConfiguration config;
    /**
     * Version of tableMetadata. Only setTableMetadata and the finalize task change it.
     */
    private long tableMetadataVersion = 0;
    /**
     * The latest table metadata and its version, as set or handed out by
     * handleMetadataChangeEvent, ahead of the finalize task's pair above.
     */
    private TableMetaData latestTableMetadata;
    private long latestTableMetadataVersion = 0;

    /**
     * Drains the queue on a task manager thread. For each writer it runs the event handlers, if
     * any, before finalizeFileWrite, so the handlers see the file before it is finalized.
     */
    public class FileFinalizeTask implements Callable<Object> {

        @Override
        public Object call() throws Exception {
            try {
                AbstractFileWriter writer = writerQueue.poll();

                while (writer != null) {
                    Status status = Status.OK;

                    // Process the event handler logic.
                    if (eventHandlerFW != null) {
                        EventState eventState = new EventState();
                        FileWriterState fileWriterState = writer.getFileWriterState();
                        // Provide the event handler with a copy of the properties saved with the writer.
                        Properties properties = fileWriterState.cloneProperties();
                        eventState.setProperties(properties);

                        // Determine if we have a table meta-data version change.
                        if (fileWriterState.getTableMetadataVersion() != tableMetadataVersion && tableMetadata != null) {
                            tableMetadata = TableMetadataSerDe.getInstance().deserializeTableMetadata(tableMetadata.getTableName(), fileWriterState.getTableMetadataVersion());
                            if (tableMetadata == null) {
                                // Guard against missing table meta-data for the version.
                                fileWriterException.setExceptionOccurred();
                                // Any failure stops the drain. The remaining writers stay in the
                                // queue, and because the flag is now set, scheduleFinalizeTask
                                // will not start another task.
                                break;
                            }

                            if (logger.isInfoEnabled() == true) {
                                logger.info("Table metadata change from version[{}] to version[{}] for table[{}] for data file[{}] in the directory[{}].", tableMetadataVersion, fileWriterState.getTableMetadataVersion(),
                                    tableMetadata.getTableName(), fileWriterState.getDataFileName(), fileWriterState.getDataFileDirectory());
                            }
                            tableMetadataVersion = fileWriterState.getTableMetadataVersion();
                            eventState.setMetadataChange(true);
                        }
                        eventState.setTableMetadata(tableMetadata);

                        // Set operation information.
                        eventState.setOperationCountInfo(writer.getFileWriterState().getOperationCountInfo());

                        // Execute the event handler.
                        status = eventHandlerFW.executeHandlers(eventState);
                        if (status != Status.OK) {
                            // Set the exception flag to signal the failure.
                            fileWriterException.setExceptionOccurred();
                            break;
                        }
                    }

                    status = writer.finalizeFileWrite();
                    if (status != Status.OK) {
                        // Set the exception flag to signal the failure.
                        fileWriterException.setExceptionOccurred();
                        break;
                    }

                    // When this returns null the loop ends. A writer added between this poll and
                    // completeTask finds the task still flagged as scheduled, so its own schedule
                    // call does nothing; call() therefore schedules again after completeTask.
                    writer = writerQueue.poll();
                }

                // No more work in the queue.
                completeTask();

                // Reschedule if writers were added after the queue was drained.
                scheduleFinalizeTask();

            } catch (Exception exception) {
                logger.error("The File finalize task encountered an exception.", exception);
                fileWriterException.setExceptionOccurred();
                // Clears the flag so waitForCompletion wakes. No reschedule follows, and the
                // exception flag would block one anyway.
                completeTask();
            }

            return null;
        }
    }

    /**
     * Add the FileWriterException.  This object is used by the finalize
     * manager to signal failures.
     *
     * @param fwe The reference of the FileWriterException.
     */
    public void setFileWriterException(FileWriterException fwe) {
        // Must be set before any writer is added or waitForCompletion runs, since every scheduling
        // and wait check reads it.
        fileWriterException = fwe;
    }

    /**
     * Add the reference to the event handler framework.
     *
     * @param ehf The reference of the event handler framework.
     */
    public void setEventHandlerFramework(EventHandlerFramework ehf) {
        eventHandlerFW = ehf;
    }

    /**
     * Initialize table meta-data.
     *
     * @param tableMd The reference to the TableMetaData.
     * @param version The table meta-data version.
     */
    public void setTableMetadata(TableMetaData tableMd, Long version) {
        tableMetadata = tableMd;
        tableMetadataVersion = version;
        latestTableMetadata = tableMd;
        latestTableMetadataVersion = version;
        // Stored under its version so the finalize task can later load it for writers carrying
        // this version. A null version throws NullPointerException on unboxing.
        TableMetadataSerDe.getInstance().serializeTableMetadata(tableMd, version);
    }

    /**
     * Add the FileWriterConfiguration.
     *
     * @param fwc The FileWriterConfiguration reference.
     */
    public void setFileWriterConfiguration(FileWriterConfiguration fwc) {
        config = fwc;
    }

    /**
     * Method to initialize this object.
     */
    public void init() {
        // Must be called before the first addWriter or addWriters, otherwise the field is still
        // null when it is scheduled.
        finalizeTask = new FileFinalizeTask();
    }

    /**
     * When a writer rolls a file it adds itself to the queue for background file finalize processing.
     *
     * @param writerlist The FileWriters themselves.
     *
     * @return The state of adding the fileWriters to the Finalize Manager queue.
     */
    public boolean addWriters(List<AbstractFileWriter> writerlist) {
        // An empty list returns false. Scheduling is still attempted and does nothing while the
        // queue is empty.
        boolean rtn = writerQueue.addAll(writerlist);
        scheduleFinalizeTask();
        return rtn;
    }

    /**
     * When a writer rolls a file it adds itself to the queue for background file finalize processing.
     *
     * @param abstractFileWriter The FileWriter itself.
     *
     * @return The state of adding the fileWriter to the Finalize Manager queue.
     */
    public boolean addWriter(AbstractFileWriter abstractFileWriter) {
        boolean rtn = writerQueue.add(abstractFileWriter);
        scheduleFinalizeTask();
        return rtn;
    }

    /**
     * Method to schedule the finalize task.
     */
    private synchronized void scheduleFinalizeTask() {
        // Schedules only when no task is pending, there is work, and no failure has been
        // signalled. After a failure, writers can still be queued but are never finalized.
        if (finalizeTaskScheduled == false && writerQueue.isEmpty() == false && fileWriterException.didExceptionOccur() == false) {
            TaskManagerFactory.getTaskManager().scheduleTask(finalizeTask);
            finalizeTaskScheduled = true;
        }
    }

    /**
     * Method called at the end of the finalize task call().
     */
    private synchronized void completeTask() {
        finalizeTaskScheduled = false;
        // Wakes waitForCompletion, which waits on this object's monitor.
        notifyAll();
    }

    /**
     * This method needs to be called by a thread that is in the process of shutting down the handler.  A check is performed that can void a wait
     * for both the case where no work is outstanding and a file writer abend occurred.
     *
     * @param startTime The start time of the shutdown.
     */
    public synchronized void waitForCompletion(long startTime) {
        // Blocks the shutdown thread until the finalize task clears its flag, a failure is
        // signalled, or the max shutdown wait period has passed since startTime.
        boolean didBreakOccur = false;
        TableName tableName;

        // Get the table name.
        if (tableMetadata == null) {
            tableName = EventState.interlacedTableName;
        } else {
            tableName = tableMetadata.getTableName();
        }

        // No need to wait for event handler completion if no task is scheduled or
        // a file writer abend occurred.
        if (fileWriterException.didExceptionOccur() == true || finalizeTaskScheduled == false) {
            if (fileWriterException.didExceptionOccur() == true) {
                logger.info("A File Writer Handler exception has occurred.  Not going to wait for Event Handler completion for [" + tableName.getOriginalName() + "].");
            } else {
                logger.info("No Event Handler wait is required for [" + tableName.getOriginalName() + "].");
            }
            return;
        }

        // Wait for the Event Handler framework processing to complete with a controlled time out period.
        while (fileWriterException.didExceptionOccur() == false && finalizeTaskScheduled == true) {
            // An interrupt is swallowed and the loop continues, so only completion, failure or the
            // time limit ends the wait.
            try {
                // A period of zero or less waits with no limit. The limit is only checked between
                // 10 second waits, so shutdown can run up to about 10 seconds past it. For
                // example, a period of 15000 ms breaks after the second wait, at about 20 s.
                if (config.getMaxShutdownWaitPeriod() <= 0L || config.getMaxShutdownWaitPeriod() > System.currentTimeMillis() - startTime) {
                    logger.info("Waiting for Event Handlers to complete for [" + tableName.getOriginalName() + "].");
                    // wait releases the monitor, so completeTask can run and notify. Both loop
                    // conditions are checked again after each wake.
                    wait(10000L);
                } else {
                    logger.warn("Max shutdown wait period exceeded, but Event Handlers still processing for [" + tableName.getOriginalName() + "].");
                    didBreakOccur = true;
                    break;
                }
            } catch (InterruptedException ie) {
                // ignore
            }
        }

        // Event handlers processing completed successfully.
        if (didBreakOccur == false) {
            logger.info("Event Handlers complete for [" + tableName.getOriginalName() + "].");
        }
    }

    /**
     * This method is invoked when a metadataChange event is received and if table meta-data
     * has been previously initialized.
     *
     * @param tableMetaData The TableMetaData of the metadataChange event.
     *
     * @return The next available version if the metadataChange event qualifies or the
     *         existing version if it does not.
     */
    public synchronized long handleMetadataChangeEvent(TableMetaData tableMetaData) {
        // Returns the next version only when both metadata objects are non-null and differ from
        // the latest. The finalize task's version moves only when it finalizes a writer carrying
        // the new version. For example, at version 3, changed metadata is stored under 4 and 4 is
        // returned; a further change is stored under 5.
        long version = latestTableMetadataVersion;

        // Determine if the table meta-data differs from the latest meta-data.
        if ((latestTableMetadata != null && tableMetaData != null && latestTableMetadata.equals(tableMetaData) == false)) {
            // Register the changed table meta-data under the next version.
            version += 1L;
            TableMetadataSerDe.getInstance().serializeTableMetadata(tableMetaData, version);
            latestTableMetadata = tableMetaData;
            latestTableMetadataVersion = version;
        }
        return version;
    }
}
