/*
 * Tracks one data file being written for a table: where it lives, its byte offset, first and last
 * write times, operation counts per kind, table metadata version and truncated flag. The state is
 * kept in a Properties object. flushState writes it to a state file named by a random UUID, and
 * restoreState reads it back so a later run can resume the same data file. newState or
 * restoreState must run before flushState, because they set stateFile and the identity keys.
 * deleteStateFile closes the open handle and removes the state file, and write times also feed the
 * shared FileWriterStatsReporter start time.
 */
package oracle.goldengate.handler.filewriter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.TableName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWriterState {
    private static final Logger logger = LoggerFactory.getLogger(FileWriterState.class);

    /**
     * Built lazily by getActiveDataFile and kept from then on. It is null until first asked for.
     */
    private File activeDataFile = null;
    private File stateFile;
    private UUID uuid;
    private TableName tableName;
    private String dataFileDirectory;
    private String dataFileName;
    /**
     * Byte position reached in the data file. It is only persisted once it is greater than 0.
     */
    private long offset = 0;
    /**
     * Epoch milliseconds of the first and last write. 0 means no write yet, and a zero value is
     * not persisted.
     */
    private long firstWrite = 0;
    private long lastWrite = 0;
    /**
     * Starts true, so newState records the file as active. setNotActive and a restored false value
     * are the only ways to clear it.
     */
    private boolean active = true;
    private String format;
    private String suffix = null;
    private OperationCountInfo operationCountInfo;
    /**
     * Opened by the first flushState and reused, so each later flush rewrites the same file from
     * its start. Only deleteStateFile closes it.
     */
    private RandomAccessFile randomAccessFile;
    /**
     * Largest length the state file has reached, set by restoreState and by flushState. It never
     * decreases, because flushState pads each rewrite up to it.
     */
    private long maxPosition = 0;
    private boolean truncated = false;

    /**
     * Holds every persisted key and is kept across flushes. Each flush therefore writes the
     * identity keys set by newState or restoreState together with the fields pushed at flush time.
     */
    private Properties fileWriterStateProperties;
    private final SimpleDateFormat simpleDateFormat;
    /**
     * When true, flushState forces the written state to the storage device after each flush.
     */
    private boolean invokeSync;

    /**
     * The table metadata version recorded for this file.
     */
    private long tableMetadataVersion = 0;


    /**
     * sync is stored for flushState. The properties start empty, so newState or restoreState must
     * run before the first flush.
     */
    public FileWriterState(boolean sync) {
        invokeSync = sync;
        fileWriterStateProperties = new Properties();
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        operationCountInfo = new OperationCountInfo();
    }

    public void newState(String stateFileDirectory,
                         TableName theTableName,
                         String theDataFileDirectory,
                         String theDataFileName,
                         String theSuffix,
                         String theFormat) {
        // A fresh UUID names the state file, which is built from stateFileDirectory, the UUID
        // string and ".state". Two states for the same table and data file therefore still get
        // separate state files.
        uuid = UUID.randomUUID();
        tableName = theTableName;
        dataFileDirectory = theDataFileDirectory;
        dataFileName = theDataFileName;
        String stateFileName = FWFileUtils.buildPath(stateFileDirectory,
                uuid.toString(), ".state");
        stateFile = new File(stateFileName);
        // An empty suffix is treated like null. No FW_SUFFIX key is written, and getActiveDataFile
        // passes a null suffix to buildPath.
        if (theSuffix != null && !theSuffix.isEmpty()) suffix = theSuffix;
        format = theFormat;

        fileWriterStateProperties.setProperty(FWPropertyKeys.FW_UUID, uuid.toString());
        fileWriterStateProperties.setProperty(FWPropertyKeys.FW_TABLE_NAME, tableName.getOriginalName());
        fileWriterStateProperties.setProperty(FWPropertyKeys.FW_DATA_FILE_NAME, dataFileName);
        fileWriterStateProperties.setProperty(FWPropertyKeys.FW_DATA_FILE_DIR, dataFileDirectory);
        fileWriterStateProperties.setProperty(FWPropertyKeys.FW_ACTIVE, Boolean.toString(active));
        fileWriterStateProperties.setProperty(FWPropertyKeys.FW_FORMAT, format);
        if (suffix != null) {
            fileWriterStateProperties.setProperty(FWPropertyKeys.FW_SUFFIX, suffix);
        }
    }


    /**
     * Logs any failure and returns ABEND instead of throwing. Fields are copied into the
     * properties first, so the stored file reflects the latest offset, times and counts.
     */
    public GGDataSource.Status flushState() {
        GGDataSource.Status status = GGDataSource.Status.OK;
        try {
            // Persist the state to the file.
            pushStateToProperties();
            if (randomAccessFile == null) {
                randomAccessFile = new RandomAccessFile(stateFile,"rw");
            } else {
                randomAccessFile.seek(0);
            }
            FileDescriptor fd = randomAccessFile.getFD();
            // The stream shares the descriptor, and therefore the file position, with
            // randomAccessFile. That is why getFilePointer below sees how far store wrote.
            FileOutputStream fos = new FileOutputStream(fd);
            fileWriterStateProperties.store(fos, "File Writer Handler");
            // Pad with spaces to overwrite any leftover content of a previously longer state.
            while(maxPosition > randomAccessFile.getFilePointer()) {
                // The spaces come after the last line ending that store writes, so they form a
                // blank line that Properties.load ignores on restore. Example: a 300-byte earlier
                // state rewritten with 280 bytes gets 20 spaces, and maxPosition stays 300.
                fos.write(" ".getBytes());
            }
            maxPosition = randomAccessFile.getFilePointer();
            fos.flush();
            // Without the sync, the flushed bytes may still sit in operating system buffers.
            if(invokeSync){
                fos.getFD().sync();
            }
        } catch (Exception e) {
            logger.error("An error occurred persisting the state to file [" + stateFile.getName() + "].", e);
            status = GGDataSource.Status.ABEND;
        }
        return status;
    }

    /**
     * Replaces stateFile with the given file and loads its keys into the properties, then parses
     * them into fields. Any exception is logged and gives ABEND, including a malformed number or
     * UUID thrown while parsing.
     */
    public GGDataSource.Status restoreState(File file) {
        GGDataSource.Status status = GGDataSource.Status.OK;
        try {
            stateFile = file;
            try (FileInputStream fis = new FileInputStream(stateFile)) {
                fileWriterStateProperties.load(fis);
                // load reads to the end of the stream, so the channel position equals the file
                // length, and the next flushState pads up to it. randomAccessFile stays null until
                // that flush opens the restored file.
                maxPosition = fis.getChannel().position();
            }
            status = parseRetrievedState();
        } catch (Exception e) {
            logger.error("An error occurred retreiving the state from file [" + stateFile.getName() + "].", e);
            status = GGDataSource.Status.ABEND;
        }
        return status;
    }

    /**
     * Six keys are required: active, UUID, table name, data file name, data file directory and
     * format. A missing one logs an error and sets ABEND, but parsing goes on so every missing key
     * is reported. The other keys are optional. An absent one leaves its field at its current
     * value, except the metadata version, which falls back to 0.
     */
    private GGDataSource.Status parseRetrievedState() {
        GGDataSource.Status status = GGDataSource.Status.OK;
        String strActive = fileWriterStateProperties.getProperty(FWPropertyKeys.FW_ACTIVE);
        if (strActive == null) {
            logger.error("The active state could not be retrieved from the state file [" + stateFile.getName() + "].");
            status = GGDataSource.Status.ABEND;
        } else {
            active = Boolean.parseBoolean(strActive);
        }
        String strUuid = fileWriterStateProperties.getProperty(FWPropertyKeys.FW_UUID);
        if (strUuid == null) {
            logger.error("The UUID could not be retrieved from the state file [" + stateFile.getName() + "].");
            status = GGDataSource.Status.ABEND;
        } else {
            uuid = UUID.fromString(strUuid);
        }
        String strTableName = fileWriterStateProperties.getProperty(FWPropertyKeys.FW_TABLE_NAME);
        if (strTableName == null) {
            logger.error("The table name value could not be retrieved from the state file [" + stateFile.getName() + "].");
            status = GGDataSource.Status.ABEND;
        } else {
            // Only the original name string is stored in the file, so the TableName is rebuilt
            // from it.
            tableName = new TableName(strTableName);
        }
        String strDataFileName = fileWriterStateProperties.getProperty(FWPropertyKeys.FW_DATA_FILE_NAME);
        if (strDataFileName == null) {
            logger.error("The data file name could not be retrieved from the state file [" + stateFile.getName() + "].");
            status = GGDataSource.Status.ABEND;
        } else {
            dataFileName = strDataFileName;
        }
        String strDataFileDirectory = fileWriterStateProperties.getProperty(FWPropertyKeys.FW_DATA_FILE_DIR);
        if (strDataFileDirectory == null) {
            logger.error("The data file directory could not be retrieved from the state file [" + stateFile.getName() + "].");
            status = GGDataSource.Status.ABEND;
        } else {
            dataFileDirectory = strDataFileDirectory;
        }
        String strFormat = fileWriterStateProperties.getProperty(FWPropertyKeys.FW_FORMAT);
        if (strFormat == null) {
            logger.error("The data format could not be retrieve from the state file [" + stateFile.getName() + "].");
            status = GGDataSource.Status.ABEND;
        } else {
            format = strFormat;
        }
        String strOffset = fileWriterStateProperties.getProperty(FWPropertyKeys.FW_OFFSET);
        if (strOffset != null) offset = Long.parseLong(strOffset);
        String strFirstWrite = fileWriterStateProperties.getProperty(FWPropertyKeys.FW_FIRST_WRITE_MS);
        if (strFirstWrite != null) firstWrite = Long.parseLong(strFirstWrite);
        // The report's start time also covers the records of a file restored from an earlier run.
        if (firstWrite > 0) FileWriterStatsReporter.setFirstWriteTime(firstWrite);
        String strLastWrite = fileWriterStateProperties.getProperty(FWPropertyKeys.FW_LAST_WRITE_MS);
        if (strLastWrite != null) lastWrite = Long.parseLong(strLastWrite);
        String strCntOperations = fileWriterStateProperties.getProperty(FWPropertyKeys.FW_CNT_OPERATIONS);
        if (strCntOperations != null) {
            long cntOperations = Long.parseLong(strCntOperations);
            operationCountInfo.setOperationCount(cntOperations);
        }
        String strCntInserts = fileWriterStateProperties.getProperty(FWPropertyKeys.FW_CNT_INSERTS);
        if (strCntInserts != null) {
            long cntInserts = Long.parseLong(strCntInserts);
            operationCountInfo.setInsertCount(cntInserts);
        }
        String strCntUpdates = fileWriterStateProperties.getProperty(FWPropertyKeys.FW_CNT_UPDATES);
        if (strCntUpdates != null) {
            long cntUpdates = Long.parseLong(strCntUpdates);
            operationCountInfo.setUpdateCount(cntUpdates);
        }
        String strCntDeletes = fileWriterStateProperties.getProperty(FWPropertyKeys.FW_CNT_DELETES);
        if (strCntDeletes != null) {
            long cntDeletes = Long.parseLong(strCntDeletes);
            operationCountInfo.setDeleteCount(cntDeletes);
        }
        String strCntTruncates = fileWriterStateProperties.getProperty(FWPropertyKeys.FW_CNT_TRUNCATES);
        if (strCntTruncates != null) {
            long cntTruncates = Long.parseLong(strCntTruncates);
            operationCountInfo.setTruncateCount(cntTruncates);
        }
        String strSuffix = fileWriterStateProperties.getProperty(FWPropertyKeys.FW_SUFFIX);
        // Without the key, the field keeps its current value, which is null on a fresh object.
        if (strSuffix != null) suffix = strSuffix;

        String strTableMetadataVersion = fileWriterStateProperties.getProperty(
                FWPropertyKeys.FW_TABLE_METADATA_VERSION);
        if (strTableMetadataVersion != null) {
            this.tableMetadataVersion = Long.parseLong(strTableMetadataVersion);
        } else {
            this.tableMetadataVersion = 0L;
        }

        String strTruncated = fileWriterStateProperties.getProperty(FWPropertyKeys.FW_TRUNCATED);
        if (strTruncated != null) {
            this.truncated = Boolean.parseBoolean(strTruncated);
        }
        return status;
    }

    /**
     * Only fields that change while writing are pushed here, and the identity keys stay as
     * newState or restoreState left them. Each write time is stored both as epoch milliseconds and
     * as a formatted date, but parseRetrievedState reads back only the millisecond keys.
     */
    private void pushStateToProperties() {
        fileWriterStateProperties.setProperty(FWPropertyKeys.FW_ACTIVE, Boolean.toString(active));
        // Zero offsets, times and counts are not written. A state flushed before any write holds
        // none of these keys, and parseRetrievedState then leaves those fields untouched.
        if (offset > 0) {
            String strOffset = Long.toString(offset);
            fileWriterStateProperties.setProperty(FWPropertyKeys.FW_OFFSET, strOffset);
        }
        if (firstWrite > 0) {
            String strFirstWrite = Long.toString(firstWrite);
            fileWriterStateProperties.setProperty(FWPropertyKeys.FW_FIRST_WRITE_MS, strFirstWrite);
            Date date = new Date(firstWrite);
            String strDate = simpleDateFormat.format(date);
            fileWriterStateProperties.setProperty(FWPropertyKeys.FW_FIRST_WRITE, strDate);
        }
        if (lastWrite > 0) {
            String strLastWrite = Long.toString(lastWrite);
            fileWriterStateProperties.setProperty(FWPropertyKeys.FW_LAST_WRITE_MS, strLastWrite);
            Date date = new Date(lastWrite);
            String strDate = simpleDateFormat.format(date);
            fileWriterStateProperties.setProperty(FWPropertyKeys.FW_LAST_WRITE, strDate);
        }

        if (operationCountInfo.getOperationCount() > 0) {
            String strCntOperations = operationCountInfo.getOperationCountStr();
            fileWriterStateProperties.setProperty(FWPropertyKeys.FW_CNT_OPERATIONS, strCntOperations);
        }
        if (operationCountInfo.getInsertCount() > 0) {
            String strCntInserts = operationCountInfo.getInsertCountStr();
            fileWriterStateProperties.setProperty(FWPropertyKeys.FW_CNT_INSERTS, strCntInserts);
        }
        if (operationCountInfo.getUpdateCount() > 0) {
            String strCntUpdates = operationCountInfo.getUpdateCountStr();
            fileWriterStateProperties.setProperty(FWPropertyKeys.FW_CNT_UPDATES, strCntUpdates);
        }
        if (operationCountInfo.getDeleteCount() > 0) {
            String strCntDeletes = operationCountInfo.getDeleteCountStr();
            fileWriterStateProperties.setProperty(FWPropertyKeys.FW_CNT_DELETES, strCntDeletes);
        }
        if (operationCountInfo.getTruncateCount() > 0) {
            String strCntTruncates = operationCountInfo.getTruncateCountStr();
            fileWriterStateProperties.setProperty(FWPropertyKeys.FW_CNT_TRUNCATES, strCntTruncates);
        }

        // The metadata version and the truncated flag are written on every flush, including 0 and
        // false.
        String strTableMetadataVersion = Long.toString(this.tableMetadataVersion);
        fileWriterStateProperties.setProperty(FWPropertyKeys.FW_TABLE_METADATA_VERSION,
                strTableMetadataVersion);
        fileWriterStateProperties.setProperty(FWPropertyKeys.FW_TRUNCATED, Boolean.toString(this.truncated));
    }

    public UUID getUUID() {
        return uuid;
    }

    public TableName getTableName() {
        return tableName;
    }

    public String getDataFileName() {
        return dataFileName;
    }

    public String getDataFileDirectory() {
        return dataFileDirectory;
    }

    public long getOffset() {
        return offset;
    }

    /**
     * Adds the number of bytes just written. For example, offset 1000 plus len 250 gives 1250.
     */
    public void incrementOffset(long len) {
        this.offset = this.offset + len;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }


    public long getFirstWrite() {
        return firstWrite;
    }

    public long getLastWrite() {
        return lastWrite;
    }

    /**
     * Only a call made while firstWrite is still 0 sets it and reports it to
     * FileWriterStatsReporter, while every call sets lastWrite. Example: calls with 1000 and then
     * 2000 leave firstWrite 1000 and lastWrite 2000.
     */
    public void setWriteTime(long wt) {
        if (firstWrite == 0) {
            firstWrite = wt;
            FileWriterStatsReporter.setFirstWriteTime(firstWrite);
        }
        lastWrite = wt;
    }


    public void incrementInserts() {
        operationCountInfo.incrementInserts();
    }

    public long getInsertCount() {
        return operationCountInfo.getInsertCount();
    }

    public void incrementUpdates() {
        operationCountInfo.incrementUpdates();
    }

    public long getUpdateCount() { return operationCountInfo.getUpdateCount(); }

    public void incrementDeletes() {
        operationCountInfo.incrementDeletes();
    }

    public long getDeleteCount() {
        return operationCountInfo.getDeleteCount();
    }

    public void incrementTruncates() {
        operationCountInfo.incrementTruncates();
    }

    public long getTruncateCount() {
        return operationCountInfo.getTruncateCount();
    }

    public long getCountOperations() {
        return operationCountInfo.getOperationCount();
    }

    /**
     * The change reaches the state file only on the next flushState.
     */
    public void setNotActive() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public void setFormat(String f) {
        format = f;
    }

    public String getFormat() {
        return format;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Gets the active data file. It will be lazily realized if
     * the reference is null.
     */
    public File getActiveDataFile() {
        if (activeDataFile == null) {
            // The File is built once from the directory, name and suffix. Later changes to these
            // fields by restoreState do not rebuild it.
            String activeDataFileName = FWFileUtils.buildPath(dataFileDirectory, dataFileName, suffix);
            activeDataFile = new File(activeDataFileName);
        }
        return activeDataFile;
    }

    /**
     * Closes the handle opened by flushState before deleting, and nulls it even if closing fails,
     * so a later flushState would open the file again. A failed close is only logged, and the
     * status becomes ABEND only when the delete fails.
     */
    public GGDataSource.Status deleteStateFile() {
        GGDataSource.Status status = GGDataSource.Status.OK;
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException ex) {
                logger.error("Failed to remove state file [" + stateFile.getName() + "]");
            } finally {
                randomAccessFile = null;
            }
        }
        if (!FWFileUtils.deleteFile(stateFile)) {
            logger.error("Failed to remove state file [" + stateFile.getName() + "]");
            status = GGDataSource.Status.ABEND;
        }
        return status;
    }

    public OperationCountInfo getOperationCountInfo() {
        return operationCountInfo;
    }

    public Properties cloneProperties() {
        // The copy holds what was last pushed by flushState or loaded by restoreState, not field
        // changes made since. The caller can change the copy without affecting this state's
        // properties.
        return (Properties)fileWriterStateProperties.clone();
    }

    public long getTableMetadataVersion() {
        return tableMetadataVersion;
    }

    public void setTableMetadataVersion(long tableMetadataVersion) {
        this.tableMetadataVersion = tableMetadataVersion;

    }

    /**
     * The flag is written to the state file on the next flushState.
     */
    public void setTruncated() {
        this.truncated = true;
    }

    public boolean isTruncated() {
        return this.truncated;
    }

}
