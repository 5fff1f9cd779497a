/*
 * Keeps at most one active BytesFileWriter for a table, or for the interlaced table name when no
 * metadata is given, and hands each rolled writer to a FileFinalizeManager. Set the configuration,
 * exception flag and runtime files before init, because init and every writer built here read
 * them. On startup, call restoreFileWriter once per saved state and then completeRestoreProcess,
 * so that restored non-active files reach the finalize manager oldest first. During normal
 * running, write creates a writer when none is active, rolls it when a size, time, at-time or
 * truncate condition is met, and schedules a FileRollTask. That task calls roll from another
 * thread, so currentWriter and the scheduling flag are only changed inside synchronized methods.
 */
package oracle.goldengate.handler.filewriter;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.attime.AtTimeTriggersManager;
import oracle.goldengate.datasource.eventhandler.EventHandlerFramework;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.util.taskmanager.TaskManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BytesFileWriterManager {

    private static final Logger logger = LoggerFactory.getLogger(BytesFileWriterManager.class);
    /**
     * Built once in init and shared by every writer this manager creates or restores.
     */
    private FileWriterNonTransientParameters immutableParameters;
    /**
     * Null after a roll or close until the next write creates a new writer.
     */
    private BytesFileWriter currentWriter = null;
    private FileWriterConfiguration config;
    /**
     * Non-active writers found during restore, kept in ascending first-write order; null outside a
     * restore.
     */
    private List<AbstractFileWriter> restoreList = null;
    /**
     * True while a FileRollTask is pending, so only one task is queued at a time; completeTask
     * clears it.
     */
    private boolean rollTaskScheduled = false;
    private FileRollTask fileRollTask;
    /**
     * Shared failure flag; once the roll task sets it, scheduleRollTask queues no further tasks.
     */
    private FileWriterException fileWriterException;
    private FileFinalizeManager fileFinalizeManager;
    private AtTimeTriggersManager atTimeTriggersManager;
    private FWRuntimeFiles fwRuntimeFiles;
    /**
     * Stamped on each new writer at creation, so a version change affects only files opened after
     * it.
     */
    private long tableMetadataVersion = 0;

    public BytesFileWriterManager() {
    }

    public void setFileWriterConfiguration(FileWriterConfiguration c) {
        config = c;
    }

    public void setFileWriterException(FileWriterException fwe) {
        fileWriterException = fwe;
    }

    public void setFWRuntimeFiles(FWRuntimeFiles f) {
        fwRuntimeFiles = f;
    }

    /**
     * Requires setFileWriterConfiguration and setFileWriterException first: config.getAtTime is
     * read here and the exception flag is passed on to the finalize manager.
     */
    public void init(TableMetaData tableMetaData, EventHandlerFramework eventHandlerFW, long tableMetadataVersion) {
        immutableParameters = new FileWriterNonTransientParameters();
        immutableParameters.setTableName(tableMetaData != null ? tableMetaData.getTableName() : EventState.interlacedTableName);
        immutableParameters.init(config);

        // Set the file rolling task
        fileRollTask = new FileRollTask();

        atTimeTriggersManager = new AtTimeTriggersManager();
        atTimeTriggersManager.init(config.getAtTime());

        // Set the file finalize manager
        fileFinalizeManager = new FileFinalizeManager();
        fileFinalizeManager.setFileWriterException(fileWriterException);
        fileFinalizeManager.setEventHandlerFramework(eventHandlerFW);
        fileFinalizeManager.setFileWriterConfiguration(config);
        this.tableMetadataVersion = tableMetadataVersion;
        fileFinalizeManager.setTableMetadata(tableMetaData, tableMetadataVersion);
        fileFinalizeManager.init();
    }

    /**
     * A restored active state becomes the current writer; a second active state is closed and
     * gives ABEND; non-active states are queued for finalizing. If restoreState fails, the writer
     * is dropped and its status is returned.
     */
    public GGDataSource.Status restoreFileWriter(FileWriterState fws) {
        GGDataSource.Status status = GGDataSource.Status.OK;
        BytesFileWriter bfw = new BytesFileWriter();
        bfw.setFileWriterConfiguration(config);
        bfw.setFileWriterNonTransientParameters(immutableParameters);
        bfw.setFWRuntimeFiles(fwRuntimeFiles);
        status = bfw.restoreState(fws);
        if (status == GGDataSource.Status.OK) {
            if (fws.isActive()) {
                if (currentWriter == null) {
                    currentWriter = bfw;
                } else {
                    bfw.close();
                    logger.error("A problem occurring restoring the state for table [" + immutableParameters.getOriginalTableName() + "].  State files [" + fws.getUUID() + "] and [" + currentWriter.getFileWriterState().getUUID() + "] are both configured as active.");
                    status = GGDataSource.Status.ABEND;
                }
            } else {
                // Instead of writing the non-active state files immediately,
                // insert in to an ordered list and call them after this
                // step to ensure replay order.
                restoreNonActiveFileWriter(bfw);
            }
        }
        return status;
    }

    /**
     * Insertion sort by first write: the new writer goes before the first entry with a later first
     * write. Example: with entries at 10 and 30, a writer at 20 lands at index 1, giving 10, 20,
     * 30. A writer at 30 goes after the existing 30, because the test is a strict less-than.
     */
    private void restoreNonActiveFileWriter(BytesFileWriter bfw) {
        if (restoreList != null) {
            boolean inserted = false;
            int i = 0;
            for (AbstractFileWriter w : restoreList) {
                if (bfw.getFileWriterState().getFirstWrite() < w.getFileWriterState().getFirstWrite()) {
                    // The loop breaks straight after adding, so the iterator is never advanced on
                    // the changed list.
                    restoreList.add(i, bfw);
                    inserted = true;
                    break;
                }
                i++;
            }
            if (!inserted) {
                restoreList.add(bfw);
            }
        } else {
            restoreList = new LinkedList<>();
            restoreList.add(bfw);
        }
    }

    /**
     * Passes the sorted list to the finalize manager in one call, then resets it so a later
     * restore starts a fresh list.
     */
    public void completeRestoreProcess() {
        if (restoreList != null) {
            fileFinalizeManager.addWriters(restoreList);
            restoreList = null;
        }
    }

    /**
     * Steps run in order, and any non-OK status skips the rest: create a writer if needed, write,
     * roll on truncate, roll if a condition is met, then schedule the timed roll.
     */
    public synchronized GGDataSource.Status write(byte[] data, FWOpType fwOpType) {
        GGDataSource.Status status = GGDataSource.Status.OK;
        if (currentWriter == null) {
            status = instantiateCurrentWriter();
        }
        if (status == GGDataSource.Status.OK) {
            status = currentWriter.write(data, fwOpType);
        }
        if (status == GGDataSource.Status.OK) {
            status = handleTruncate(fwOpType);
        }

        // Roll condition could have occurred.
        if (status == GGDataSource.Status.OK) {
            status = roll(false);
        }
        if (status == GGDataSource.Status.OK) {
            // If a roll just cleared currentWriter, nothing is scheduled now; the next write
            // schedules for the new file.
            scheduleRollTask();
        }
        return status;
    }

    public void setTableMetadataVersion(long tableMetadataVersion) {
        this.tableMetadataVersion = tableMetadataVersion;
    }

    /**
     * At-time triggers are reset here, so their timing restarts with each new file. The metadata
     * version is applied after initState, whatever status it returned.
     */
    private GGDataSource.Status instantiateCurrentWriter() {
        currentWriter = new BytesFileWriter();
        currentWriter.setFileWriterConfiguration(config);
        currentWriter.setFileWriterNonTransientParameters(immutableParameters);
        currentWriter.setFWRuntimeFiles(fwRuntimeFiles);
        GGDataSource.Status status = currentWriter.initState();
        currentWriter.setTableMetadataVersion(tableMetadataVersion);
        atTimeTriggersManager.resetTriggers();
        return status;
    }

    public synchronized GGDataSource.Status flush() {
        GGDataSource.Status status = GGDataSource.Status.OK;
        if (currentWriter != null) {
            status = currentWriter.flush();
        }
        return status;
    }

    /**
     * Closes the active writer without giving it to the finalize manager; the next write opens a
     * new file.
     */
    public synchronized GGDataSource.Status close() {
        GGDataSource.Status status = GGDataSource.Status.OK;
        if (currentWriter != null) {
            status = currentWriter.close();
            currentWriter = null;
        }
        return status;
    }

    /**
     * Passing true forces a roll. A rolled writer is queued for finalizing, and currentWriter is
     * cleared even if the enqueue fails and ABEND is returned. If the roll itself fails, the
     * writer stays current.
     */
    public synchronized GGDataSource.Status roll(boolean required) {
        GGDataSource.Status status = GGDataSource.Status.OK;
        if (currentWriter != null) {
            if (required || currentWriter.isRollRequired() || atTimeTriggersManager.isTriggered()) {
                status = currentWriter.roll();
                if (status == GGDataSource.Status.OK) {
                    if (!fileFinalizeManager.addWriter(currentWriter)) {
                        logger.error("Roll failed for [" + immutableParameters.getOriginalTableName() + "].  Enqueue to finalize queue failed.");
                        status = GGDataSource.Status.ABEND;
                    }
                    currentWriter = null;
                }
            }
        }
        return status;
    }

    public synchronized long handleMetadataChangeEvent(TableMetaData tableMetadata) {
        return fileFinalizeManager.handleMetadataChangeEvent(tableMetadata);
    }

    /**
     * The delay is the smaller of the writer's next roll period and the at-time wait, with a
     * negative value meaning none. Example: a period of 5000 and an at-time wait of 2000 give
     * 2000; a period of -1 and a wait of 3000 give 3000; both negative means no task is queued.
     */
    private synchronized void scheduleRollTask() {
        if (!rollTaskScheduled && currentWriter != null && !fileWriterException.didExceptionOccur()) {
            long delay = currentWriter.calculateNextRollPeriod();
            if (delay < 0) {
                delay = atTimeTriggersManager.caculateWait();
            } else {
                long atTimeDelay = atTimeTriggersManager.caculateWait();
                if (atTimeDelay >= 0 && atTimeDelay < delay) {
                    delay = atTimeDelay;
                }
            }

            if (delay >= 0) {
                TaskManagerFactory.getTaskManager().scheduleFutureTask(fileRollTask, delay);
                rollTaskScheduled = true;
            }

        }
    }

    private synchronized void completeTask() {
        rollTaskScheduled = false;
    }

    public void waitForFinalizeCompletion(long startTime) {
        fileFinalizeManager.waitForCompletion(startTime);
    }

    /**
     * Runs only when roll-on-truncate is configured; the writer is marked truncated before the
     * forced roll. roll is synchronized too, and re-entering it from here is allowed because Java
     * monitors are reentrant.
     */
    private synchronized GGDataSource.Status handleTruncate(FWOpType fwOpType) {
        GGDataSource.Status status = GGDataSource.Status.OK;
        if ((fwOpType == FWOpType.FW_TRUNCATE) && (config.getRollOnTruncate())) {
            currentWriter.setTruncated();
            status = roll(true);
        }
        return status;
    }

    /**
     * Callable task that performs roll of active file.
     */
    public class FileRollTask implements Callable<Object> {
        /**
         * completeTask must run before scheduleRollTask, or the scheduled flag would block
         * rescheduling. If roll throws, neither call runs, the flag stays true and no further task
         * is queued.
         */
        @Override
        public Object call() throws Exception {
            try {
                GGDataSource.Status status = BytesFileWriterManager.this.roll(false);
                if (status != GGDataSource.Status.OK) {
                    logger.error("The File Writer Handler rolling task failed to roll.");
                    fileWriterException.setExceptionOccurred();
                }
                BytesFileWriterManager.this.completeTask();
                BytesFileWriterManager.this.scheduleRollTask();
            } catch (Exception e) {
                logger.error("The File Writer Handler rolling task encountered an exception", e);
                fileWriterException.setExceptionOccurred();
            }
            return null;
        }

    }
}
