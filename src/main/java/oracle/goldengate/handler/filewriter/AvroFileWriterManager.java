/*
 * Keeps at most one open Avro data file per table and decides when to close it and open the next.
 * write() opens a writer on demand, rolls first if the schema fingerprint changed, and moves
 * oversized LOB column values into separate Avro files. It then appends the record and rolls on
 * truncate, size, period or an at-time trigger, and finally schedules a background roll task. Each
 * rolled writer goes to a FileFinalizeManager. On recovery, restoreFileWriter is called once per
 * saved state and then completeRestoreProcess once. The setters must run before init, because init
 * reads the configuration and the shared exception flag.
 */
package oracle.goldengate.handler.filewriter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.OGGPrimaryKey;
import oracle.goldengate.datasource.OGGPrimaryKeyImpl;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.attime.AtTimeTriggersManager;
import oracle.goldengate.datasource.eventhandler.EventHandlerFramework;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.util.taskmanager.TaskManagerFactory;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.avro.io.DatumWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the Avro FileWriters dealing with rolling.
 *
 */
public class AvroFileWriterManager {
    private static final Logger logger = LoggerFactory.getLogger(AvroFileWriterManager.class);

    private FileWriterNonTransientParameters immutableParameters;
    /**
     * The active writer, or null when no file is open; the next write() creates one, and a
     * successful roll or close() sets it back to null.
     */
    private AvroFileWriter currentWriter = null;
    private FileWriterConfiguration config;
    /**
     * Non-active writers restored from state files, ordered by first write time; null until the
     * first one arrives and again after completeRestoreProcess.
     */
    private List<AbstractFileWriter> restoreList = null;
    /**
     * Set while a FileRollTask is pending so that scheduleRollTask queues at most one at a time;
     * completeTask clears it when the task runs.
     */
    private boolean rollTaskScheduled = false;
    private FileRollTask fileRollTask;
    /**
     * Flag shared with the finalize manager and the roll task; once it is set, no further roll
     * tasks are scheduled.
     */
    private FileWriterException fileWriterException;
    private FileFinalizeManager fileFinalizeManager;
    private AtTimeTriggersManager atTimeTriggersManager;
    private FWRuntimeFiles fwRuntimeFiles;
    private long tableMetadataVersion = 0;
    /**
     * Names of columns whose values went to separate LOB files for the current data file; reset
     * whenever a new writer is created.
     */
    private Set<String> largeLobColumns;

    /**
     * Runs on the task manager after the computed delay. It calls roll(false), so it only rolls
     * when the writer or an at-time trigger asks for it. Failures set the shared exception flag
     * instead of propagating.
     */
    public class FileRollTask implements Callable<Object> {
        @Override
        public Object call() throws Exception {
            // A roll that does not complete successfully is treated as a fatal exception.

            logger.debug("Roll Task running");

            try {
                GGDataSource.Status status = roll(false);
                if (status != GGDataSource.Status.OK) {
                    logger.error("The File Writer Handler rolling task failed to roll.");
                    fileWriterException.setExceptionOccurred();
                }

                // The flag is cleared before rescheduling, otherwise scheduleRollTask would see a
                // task still pending and queue nothing; if the roll closed the writer, no new task
                // is queued until the next write.
                completeTask();
                scheduleRollTask();
            } catch (Exception e) {
                logger.error("The File Writer Handler rolling task encountered an exception", e);
                fileWriterException.setExceptionOccurred();
            }

            return null;
        }
    }

    public void setFileWriterConfiguration(FileWriterConfiguration configuration) {
        this.config = configuration;
    }

    public void setFileWriterException(FileWriterException exception) {
        this.fileWriterException = exception;
    }

    public void setFWRuntimeFiles(FWRuntimeFiles runtimeFiles) {
        this.fwRuntimeFiles = runtimeFiles;
    }

    /**
     * When tableMetaData is null, the interlaced table name from EventState is used instead. Both
     * the configuration and the exception flag must already be set, because they are read and
     * passed to the finalize manager here.
     */
    public void init(TableMetaData tableMetaData, EventHandlerFramework eventHandlerFW, long tableMetadataVersion) {
        immutableParameters = new FileWriterNonTransientParameters();
        immutableParameters.setTableName(tableMetaData != null ? tableMetaData.getTableName() : EventState.interlacedTableName);
        immutableParameters.init(config);

        fileRollTask = new FileRollTask();

        atTimeTriggersManager = new AtTimeTriggersManager();
        atTimeTriggersManager.init(config.getAtTime());

        fileFinalizeManager = new FileFinalizeManager();
        fileFinalizeManager.setFileWriterException(fileWriterException);
        fileFinalizeManager.setEventHandlerFramework(eventHandlerFW);
        fileFinalizeManager.setFileWriterConfiguration(config);
        this.tableMetadataVersion = tableMetadataVersion;
        fileFinalizeManager.setTableMetadata(tableMetaData, this.tableMetadataVersion);
        fileFinalizeManager.init();
    }

    /**
     * Rebuilds a writer from one saved state. If restoreState fails, that status is returned and
     * the writer is dropped. An active state becomes the current writer; a second active state
     * closes the new writer and returns ABEND. Non-active states are queued for finalization.
     */
    public GGDataSource.Status restoreFileWriter(FileWriterState fws) {
        GGDataSource.Status status = GGDataSource.Status.OK;

        AvroFileWriter afw = new AvroFileWriter();
        afw.setFileWriterConfiguration(this.config);
        afw.setFileWriterNonTransientParameters(immutableParameters);
        afw.setFWRuntimeFiles(fwRuntimeFiles);
        status = afw.restoreState(fws);
        if (status == GGDataSource.Status.OK) {
            if (fws.isActive()) {
                if (currentWriter == null) {
                    currentWriter = afw;
                } else {
                    afw.close();
                    logger.error("A problem occurring restoring the state for table [" + immutableParameters.getOriginalTableName() + "].  State files [" + fws.getUUID() + "] and [" + currentWriter.getFileWriterState().getUUID() + "] are both configured as active.");
                    status = GGDataSource.Status.ABEND;
                }
            } else {
                restoreNonActiveFileWriter(afw);
            }
        }

        return status;
    }

    // The restore list needs to be sorted by when the writes started.  This method places them
    // in order.
    private void restoreNonActiveFileWriter(AvroFileWriter afw) {
        if (restoreList != null) {
            boolean inserted = false;
            int i = 0;
            for (AbstractFileWriter w : restoreList) {
                // A strict comparison places a writer with the same first-write time after the
                // existing ones. For example, with the list holding 10 and 30, a writer with 20 is
                // inserted at index 1.
                if (afw.getFileWriterState().getFirstWrite() < w.getFileWriterState().getFirstWrite()) {
                    restoreList.add(i, afw);
                    inserted = true;
                    break;
                }
                i++;
            }

            if (!inserted) {
                restoreList.add(afw);
            }
        } else {
            restoreList = new LinkedList<>();
            restoreList.add(afw);
        }
    }

    /**
     * Hands the ordered restored writers to the finalizer in one call and nulls the list, so
     * calling this again does nothing.
     */
    public void completeRestoreProcess() {
        if (restoreList != null) {
            fileFinalizeManager.addWriters(restoreList);
            restoreList = null;
        }
    }

    /**
     * The steps run in a fixed order: fingerprint check, open on demand, LOB split, append,
     * truncate roll, conditional roll, schedule. Any step that is not OK returns at once, so the
     * later steps are skipped.
     */
    public synchronized GGDataSource.Status write(Op op, GenericRecord rec, Schema schema, FWOpType fwOpType) {
        GGDataSource.Status status = GGDataSource.Status.OK;

        // Check that the schema fingerprint is the same.  If not, roll the file.
        if (currentWriter != null && currentWriter.isCheckSchemaFingerprintRequired()) {
            logger.info("Checking the schema fingerprint is required.");
            if (!currentWriter.checkSchemaFingerprint(schema)) {
                logger.info("Fingerprint not same");
                status = roll(true);
            } else {
                logger.info("Fingerprint is same");
            }
        }

        if (status != GGDataSource.Status.OK) {
            return status;
        }

        if (currentWriter == null) {
            // LOB tracking starts empty for each new data file, because the set only describes
            // columns written while this file was open.
            status = instantiateCurrentWriter();
            largeLobColumns = null;
        }

        if (status != GGDataSource.Status.OK) {
            return status;
        }

        // Truncates carry no column values, so LOB handling is skipped for them. An IOException
        // from the LOB split arrives wrapped in a RuntimeException and becomes ABEND before
        // anything is written to the data file.
        if (fwOpType != FWOpType.FW_TRUNCATE && config.handleLargeLob()) {
            try {
                handleLargeLobAvroRecord(op, fwOpType, rec, schema);
            } catch (RuntimeException e) {
                return GGDataSource.Status.ABEND;
            }
        }

        // Write the message to the file
        status = currentWriter.write(rec, schema, fwOpType);

        if (status == GGDataSource.Status.OK) {
            status = handleTruncate(fwOpType);
        }

        if (status == GGDataSource.Status.OK) {
            status = roll(false);
        }

        if (status == GGDataSource.Status.OK) {
            scheduleRollTask();
        }

        return status;
    }

    public void setTableMetadataVersion(long tableMetadataVersion) {
        this.tableMetadataVersion = tableMetadataVersion;
    }

    private GGDataSource.Status instantiateCurrentWriter() {
        currentWriter = new AvroFileWriter();
        currentWriter.setFileWriterConfiguration(config);
        currentWriter.setFileWriterNonTransientParameters(immutableParameters);
        currentWriter.setFWRuntimeFiles(this.fwRuntimeFiles);
        GGDataSource.Status status = currentWriter.initState();
        // Called after initState, once the writer's state exists to hold the version.
        currentWriter.setTableMetadataVersion(tableMetadataVersion);
        // Restarts the at-time triggers so they are measured for the newly opened file.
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
     * Closes the current file without passing it to the finalizer; the next write opens a fresh
     * file.
     */
    public synchronized GGDataSource.Status close() {
        GGDataSource.Status status = GGDataSource.Status.OK;

        if (currentWriter != null) {
            status = currentWriter.close();
            currentWriter = null;
        }
        return status;
    }

    public synchronized GGDataSource.Status roll(boolean required) {
        GGDataSource.Status status = GGDataSource.Status.OK;

        if (currentWriter != null) {
            // Rolls when the caller requires it, when the writer reports it is due, or when an
            // at-time trigger has fired.
            if (required || currentWriter.isRollRequired() || atTimeTriggersManager.isTriggered()) {
                status = currentWriter.roll();

                // Add the current writer to be finalized
                if (status == GGDataSource.Status.OK) {
                    if (!fileFinalizeManager.addWriter(currentWriter)) {
                        logger.error("File roll failed for [" + immutableParameters.getOriginalTableName() + "].  Enqueue to finalize queue failed.");
                        status = GGDataSource.Status.ABEND;
                    }
                    // Cleared after any successful roll, even if enqueueing failed, so the rolled
                    // file is never written again. If roll() itself fails, the writer stays
                    // current.
                    currentWriter = null;
                }
            }
        }

        return status;
    }

    public synchronized long handleMetadataChangeEvent(TableMetaData tableMetadata) {
        return fileFinalizeManager.handleMetadataChangeEvent(tableMetadata);
    }

    private synchronized void scheduleRollTask() {
        if (!rollTaskScheduled) {
            if (currentWriter != null) {
                if (!fileWriterException.didExceptionOccur()) {
                    // A negative delay means that source has no roll scheduled. The smaller
                    // non-negative delay wins: for example, a period of 60000 and an at-time wait
                    // of 15000 schedule the task at 15000. When both are negative, nothing is
                    // queued.
                    long delay = currentWriter.calculateNextRollPeriod();
                    if (delay < 0) {
                        delay = atTimeTriggersManager.caculateWait();
                    } else {
                        long atTimeDelay = atTimeTriggersManager.caculateWait();
                        if ((atTimeDelay >= 0) && (atTimeDelay < delay)) {
                            delay = atTimeDelay;
                        }
                    }

                    if (delay >= 0) {
                        TaskManagerFactory.getTaskManager().scheduleFutureTask(fileRollTask, delay);
                        rollTaskScheduled = true;
                    }
                }
            }
        }
    }

    private synchronized void completeTask() {
        rollTaskScheduled = false;
    }

    public void waitForFinalizeCompletion(long startTime) {
        fileFinalizeManager.waitForCompletion(startTime);
    }

    // Rolls the file on a truncate operation when configured; returns the roll status
    private GGDataSource.Status handleTruncate(FWOpType fwOpType) {
        GGDataSource.Status status = GGDataSource.Status.OK;

        if (fwOpType == FWOpType.FW_TRUNCATE) {
            if (config.getRollOnTruncate()) {
                // Set the truncate flag
                currentWriter.setTruncated();

                // Perform a roll regardless of file size or period
                status = roll(true);
            }
        }

        return status;
    }

    /**
     * Runs for every column of the table. A non-key value counts as a large LOB only when the
     * field schema is a union containing STRING or BYTES. Such a value is written to its own Avro
     * file together with the key columns, and it is nulled in the main record. A column already
     * tracked as large whose new value is small has its LOB file deleted.
     */
    private void handleLargeLobAvroRecord(Op op, FWOpType fwOpType, GenericRecord rec, Schema schema) {
        op.getTableMeta().getColumnMetaData().forEach(columnMetaData -> {
            boolean largeLob = false;
            if (!columnMetaData.isKeyCol()) {
                boolean stringOrBytes = false;
                if (schema.getField(columnMetaData.getColumnName()).schema().isUnion()) {
                    Schema colSchemas = schema.getField(columnMetaData.getColumnName()).schema();
                    for (Schema colSchema : colSchemas.getTypes()) {
                        if (colSchema.getType() == Schema.Type.STRING ||
                                colSchema.getType() == Schema.Type.BYTES) {
                            stringOrBytes = true;
                            break;
                        }
                    }
                }
                if (stringOrBytes) {
                    if (columnMetaData.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_BINARY) {
                        ByteBuffer byteBuffer = (ByteBuffer)rec.get(columnMetaData.getColumnName());
                        // Binary size is measured by the backing array length, strings by
                        // character count; with a limit of 1024, a 2000-byte value is large and a
                        // 1023-character string is not.
                        if (byteBuffer != null && byteBuffer.array().length >= config.getMaxInlineLobSize()) {
                            largeLob = true;
                        }
                    } else {
                        String string = (String)rec.get(columnMetaData.getColumnName());
                        if (string != null && string.length() >= config.getMaxInlineLobSize()) {
                            largeLob = true;
                        }
                    }
                }
            }
            try {
                if (largeLob) {
                    // write out lob file
                    Path path = getLobFilePath(op, fwOpType, columnMetaData);

                    GenericRecordBuilder genericRecordBuilder = new GenericRecordBuilder(schema);
                    genericRecordBuilder.set(columnMetaData.getColumnName(), rec.get(columnMetaData.getColumnName()));
                    // Nulled so that the main data file carries no copy of the value already
                    // stored in the LOB file.
                    rec.put(columnMetaData.getColumnName(), null);

                    op.getTableMeta().getKeyColumns().forEach(keyColumnMetaData ->
                            genericRecordBuilder.set(keyColumnMetaData.getColumnName(), rec.get(keyColumnMetaData.getColumnName())));

                    GenericData.Record record = genericRecordBuilder.build();
                    Files.createDirectories(path.getParent());
                    DatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<>(schema);
                    try (DataFileWriter<GenericRecord> dataFileWriter = new DataFileWriter<>(datumWriter)) {
                        dataFileWriter.create(schema, path.toFile());
                        dataFileWriter.append(record);
                    }

                    // For deletes, the LOB file just written is removed when the column was
                    // tracked. Other operations add the column to the tracked set, so later small
                    // values or deletes can remove its file.
                    if (fwOpType == FWOpType.FW_DELETE) {
                        if (largeLobColumns != null && largeLobColumns.contains(columnMetaData.getColumnName())) {
                            Files.deleteIfExists(path);
                        }
                    } else {
                        if (largeLobColumns == null) {
                            largeLobColumns = new HashSet<>();
                        }
                        largeLobColumns.add(columnMetaData.getColumnName());
                    }
                } else if (largeLobColumns != null && largeLobColumns.contains(columnMetaData.getColumnName())) {
                    Path path = getLobFilePath(op, fwOpType, columnMetaData);
                    Files.deleteIfExists(path);
                }
            } catch (IOException e) {
                logger.error("Error serializing large lob column", e);
                throw new RuntimeException(e);
            }
        });
    }

    private Path getLobFilePath(Op op, FWOpType opType, ColumnMetaData columnMetaData) {
        // The key joins key column values with "_". Deletes pass true to getKey and other
        // operations pass false. The resulting path is dataDir/UUID/table/column/key.avro, under
        // the current writer's directory and UUID, so a writer must be open.
        OGGPrimaryKey oggPrimaryKey = new OGGPrimaryKeyImpl("_");
        String key;
        if (opType.equals(FWOpType.FW_DELETE)) {
            key = oggPrimaryKey.getKey(op.getTableMeta(), op, true);
        } else {
            key = oggPrimaryKey.getKey(op.getTableMeta(), op, false);
        }

        String lobFileName = String.format("%s%s%s%s%s%s%s%s%s", currentWriter.fileWriterState.getDataFileDirectory(), File.separator,
                currentWriter.fileWriterState.getUUID(), File.separator,
                op.getTableName().toString(), File.separator,
                columnMetaData.getColumnName(), File.separator,
                key + ".avro");
        return Paths.get(lobFileName);
    }
}
