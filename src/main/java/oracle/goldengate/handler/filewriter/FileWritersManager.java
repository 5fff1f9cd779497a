/*
 * Keeps one writer manager per table, or one shared entry when tables are interlaced, in either a
 * bytes map or an Avro map chosen at init. It fans close, roll, flush and finalize-wait calls out
 * across those managers. init must run after the setters, because it creates the maps and then
 * restores state at once. Each .state file gives a table's metadata version, which picks the .tmd
 * file that table's manager starts from, and every restored writer is then rolled. When stored and
 * live metadata differ, rollMetadataChange either records the table or rolls its writer and stores
 * the new version.
 */
package oracle.goldengate.handler.filewriter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.eventhandler.EventHandlerFramework;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes care of managing all file writers for the different tables as well as some other file writer tasks.
 * File writers are keyed by table name so that separate files are written out for each table.
 *
 */
public class FileWritersManager {
    private static final Logger logger = LoggerFactory.getLogger(FileWritersManager.class);

    /**
     * Only one of the two maps is created by init, matching isAvroOCF, so the other stays null and
     * methods that handle both kinds branch on isAvroOCF before touching a map.
     */
    private Map<TableName, BytesFileWriterManager> bytesFileWriterManagerMap;
    private Map<TableName, AvroFileWriterManager> avroFileWriterManagerMap;
    private FileWriterConfiguration config;
    /**
     * Set once in init and used by every later call to choose between the Avro and bytes paths.
     */
    private boolean isAvroOCF = false;
    private FileWriterException fileWriterException;
    private EventHandlerFramework eventHandlerFW;
    private FWRuntimeFiles fwRuntimeFiles;
    /**
     * Tables already seen by rollMetadataChange; the first call for a table only adds it here, and
     * only later calls roll its writer.
     */
    private List<TableName> listTables = new LinkedList<TableName>();
    private DsMetaData metaData;
    /**
     * Current metadata version per table, filled from state files during restore and replaced on
     * each metadata roll; a table with no entry is treated as version 0.
     */
    private Map<TableName, Long> tableNameMetadataVersionMap;

    public FileWritersManager() {
    }

    public void setFileWriterConfiguration(FileWriterConfiguration c) {
        this.config = c;
    }

    public void setFileWriterException(FileWriterException fwe) {
        this.fileWriterException = fwe;
    }

    public void setEventHandlerFramework(EventHandlerFramework ehf) {
        this.eventHandlerFW = ehf;
    }

    public void setFWRuntimeFiles(FWRuntimeFiles f) {
        this.fwRuntimeFiles = f;
    }

    /**
     * Init the FileWriterManager.  Sets up file writers to be ready to receive data.
     * @param avroOCF - true if avro object container file format is configured
     * @param ds - DataSource meta data
     */
    public void init(boolean avroOCF, DsMetaData ds) {
        // The maps and the version map must exist before restoreState runs, because restore
        // records versions and creates managers through the getters.
        isAvroOCF = avroOCF;
        this.metaData = ds;

        if (isAvroOCF) {
            avroFileWriterManagerMap = new HashMap<TableName, AvroFileWriterManager>();
        } else {
            bytesFileWriterManagerMap = new HashMap<>();
        }
        this.tableNameMetadataVersionMap = new HashMap<>();

        //restore state if there is any
        if (restoreState() != Status.OK) {
            // A failed restore stops startup with a GGException instead of continuing with partial
            // writer state.
            String err = "The File Writer Handler encountered an exception restoring the state.";
            logger.error(err);
            throw new GGException(err);
        }
    }

    /**
     * Retrieves the BytesFileWriterManager for the table name or creates a new one if one does not exist.
     * @param tableName - Table name.
     * @return - BytesFileWriterManager
     */
    public BytesFileWriterManager getBytesFileWriterManager(TableName tableName){
        // Without partitioning by table, every table maps to the single interlaced key, so all
        // tables share one manager and one set of files.
        if(!config.getPartitionByTable()){
            //interlace mode
            tableName=EventState.interlacedTableName;
        }

        // Managers are created lazily on first request and cached, so later calls for the same key
        // reuse the same instance.
        BytesFileWriterManager bytesFileWriterManager = bytesFileWriterManagerMap.get(tableName);
        if (bytesFileWriterManager == null) {
            bytesFileWriterManager = initBytesFileWriterManager(tableName);
        }
        return bytesFileWriterManager;
    }

    /**
     * Retrieves the AvroFileWriterManager for the table name or creates a new one if one does not exist.
     * @param tableName - Table name.
     * @return - AvroFileWriterManager
     */
    public AvroFileWriterManager getAvroFileWriterManager(TableName tableName) {
        AvroFileWriterManager avroFileWriterManager = avroFileWriterManagerMap.get(tableName);
        if (avroFileWriterManager == null) {
            avroFileWriterManager = initAvroFileWriterManager(tableName);
        }
        return avroFileWriterManager;
    }

    private BytesFileWriterManager initBytesFileWriterManager(TableName tableName) {
        BytesFileWriterManager bytesFileWriterManager = new BytesFileWriterManager();
        bytesFileWriterManager.setFileWriterConfiguration(config);
        bytesFileWriterManager.setFileWriterException(fileWriterException);
        bytesFileWriterManager.setFWRuntimeFiles(fwRuntimeFiles);
        // Live metadata from the data source, compared below with what was saved on disk.
        TableMetaData tableMetadata = metaData.getTableMetaData(tableName);
        TableMetadataSerDe tableMetadataSerDe = TableMetadataSerDe.getInstance();
        tableMetadataSerDe.setFileWriterConfiguration(config);
        // The version picks which saved .tmd file is read. For example, after a restore that
        // recorded version 2 for table T, this looks for the file named from T, ".2" and ".tmd";
        // with no recorded version it uses 0.
        TableMetaData deserializedTmd = tableMetadataSerDe.deserializeTableMetadata(tableName,tableNameMetadataVersionMap.getOrDefault(tableName,0L));

        // Saved metadata wins when present, so a restored writer continues with the schema its
        // open files were written under. A differing live schema then triggers a metadata roll.
        if (deserializedTmd != null) {
            bytesFileWriterManager.init(deserializedTmd, eventHandlerFW, tableNameMetadataVersionMap.getOrDefault(tableName,0L));
            if(tableMetadata != null &&  !deserializedTmd.equals(tableMetadata)) {
                logger.info("Rolling file for table[{}] due to metadata change.", tableMetadata.getTableName());
                rollMetadataChange(tableMetadata);
            }
        } else {
            bytesFileWriterManager.init(tableMetadata, eventHandlerFW, tableNameMetadataVersionMap.getOrDefault(tableName,0L));
        }
        // The manager is cached only after init, so a lookup for this key made during
        // rollMetadataChange above does not yet find it.
        bytesFileWriterManagerMap.put(tableName, bytesFileWriterManager);
        return bytesFileWriterManager;
    }

    /**
     * Mirrors initBytesFileWriterManager for Avro, but always keys by the real table name because
     * there is no interlaced mode here.
     */
    private AvroFileWriterManager initAvroFileWriterManager(TableName tableName) {
        AvroFileWriterManager avroFileWriterManager = new AvroFileWriterManager();
        avroFileWriterManager.setFileWriterConfiguration(config);
        avroFileWriterManager.setFileWriterException(fileWriterException);
        avroFileWriterManager.setFWRuntimeFiles(fwRuntimeFiles);
        TableMetaData tableMetadata = metaData.getTableMetaData(tableName);
        TableMetadataSerDe tableMetadataSerDe = TableMetadataSerDe.getInstance();
        tableMetadataSerDe.setFileWriterConfiguration(config);

        TableMetaData deserializedTmd = tableMetadataSerDe.deserializeTableMetadata(tableName,tableNameMetadataVersionMap.getOrDefault(tableName,0L));

        if (deserializedTmd != null) {
            avroFileWriterManager.init(deserializedTmd, eventHandlerFW, tableNameMetadataVersionMap.getOrDefault(tableName,0L));
            if(tableMetadata != null && !deserializedTmd.equals(tableMetadata)) {
                logger.info("Rolling file for table[{}] due to metadata change.", tableMetadata.getTableName());
                rollMetadataChange(tableMetadata);
            }
        } else {
            avroFileWriterManager.init(tableMetadata, eventHandlerFW, tableNameMetadataVersionMap.getOrDefault(tableName,0L));
        }
        avroFileWriterManagerMap.put(tableName, avroFileWriterManager);
        return avroFileWriterManager;
    }
    

    /**
     * Closes all FileWriters for all tables.
     * @return - OK or ABEND
     */
    public Status closeAll(){
        Status status = Status.OK;
        if (isAvroOCF) {
            Iterator<AvroFileWriterManager> iterator = avroFileWriterManagerMap.values().iterator();
            while (iterator.hasNext()) {
                AvroFileWriterManager avroFileWriterManager = iterator.next();
                // Every manager is closed, and one failure fails the whole close.
                if (avroFileWriterManager.close() != Status.OK) {
                    status = Status.ABEND;
                }
            }
        } else {
            // Same rule as the Avro branch: every manager gets a close call, and any failure makes
            // the result ABEND.
            for (BytesFileWriterManager bytesFileWriterManager : bytesFileWriterManagerMap.values()) {
                if (bytesFileWriterManager.close() != Status.OK) {
                    status = Status.ABEND;
                }
            }
        }
        return (status);
    }

    /**
     * Rolls all FileWriters for all tables.
     * @return - OK or ABEND
     */
    public Status rollAll() {
        // Unlike closeAll, the first failing roll ends the loop, so managers later in map order
        // are not rolled and that failure status is returned.
        Status status = Status.OK;
        if (isAvroOCF) {
            for (AvroFileWriterManager avroFileWriterManager : avroFileWriterManagerMap.values())
            {
                status = avroFileWriterManager.roll(true);
                if (status != Status.OK) {
                    break;
                }
            }
        } else {
            for (BytesFileWriterManager bytesFileWriterManager : bytesFileWriterManagerMap.values())
            {
                status = bytesFileWriterManager.roll(true);
                if (status != Status.OK) {
                    break;
                }
            }

        }

        return (status);
    }

    /**
     * Rolls the writer for a table whose metadata changed and stores the new version. Example: the
     * first call for table T only adds T to listTables and returns OK. A second call finds T's
     * manager, takes the version returned by handleMetadataChangeEvent (say 3), rolls, and stores
     * 3 in the map and on the manager.
     */
    public Status rollMetadataChange(TableMetaData tableMetadata) {
        Status status = Status.OK;
        if (isAvroOCF) {
            if(this.listTables.contains(tableMetadata.getTableName())){
                AvroFileWriterManager avroFileWriterManager = avroFileWriterManagerMap.get(tableMetadata.getTableName());
                if (avroFileWriterManager != null) {
                    // The version is taken before the roll and recorded after it, whether or not
                    // the roll succeeded.
                    long tableMetadataVersion = avroFileWriterManager.handleMetadataChangeEvent(tableMetadata);
                    status = avroFileWriterManager.roll(true);
                    tableNameMetadataVersionMap.put(tableMetadata.getTableName(),tableMetadataVersion);
                    avroFileWriterManager.setTableMetadataVersion(tableMetadataVersion);
                }
            }else{
                this.listTables.add(tableMetadata.getTableName());
            }
        } else {
            BytesFileWriterManager bytesFileWriterManager=null;
            if(this.listTables.contains(tableMetadata.getTableName())){
                // Looks up the interlaced key when not partitioning by table, matching how
                // getBytesFileWriterManager stores managers.
                if(config.getPartitionByTable()){
                    bytesFileWriterManager = bytesFileWriterManagerMap.get(tableMetadata.getTableName());
                }else{
                    bytesFileWriterManager = bytesFileWriterManagerMap.get(EventState.interlacedTableName);
                }
            }else{
                this.listTables.add(tableMetadata.getTableName());
            }
            // Stays null on a table's first call or when no manager is cached yet, and then
            // nothing is rolled and OK is returned.
            if(bytesFileWriterManager!=null){
                long tableMetadataVersion = bytesFileWriterManager.handleMetadataChangeEvent(tableMetadata);
                status = bytesFileWriterManager.roll(true);
                tableNameMetadataVersionMap.put(tableMetadata.getTableName(),tableMetadataVersion);
                bytesFileWriterManager.setTableMetadataVersion(tableMetadataVersion);
            }
        }

        return status;
    }

    public Status finalizeFileWriters() {
        Status status = Status.OK;
        if (isAvroOCF) {
            for (AvroFileWriterManager avroFileWriterManager : avroFileWriterManagerMap.values())
            {
                if (status != Status.OK) {
                    break;
                }
            }
        } else {
            for (BytesFileWriterManager bytesFileWriterManager : bytesFileWriterManagerMap.values())
            {
                if (status != Status.OK) {
                    break;
                }
            }

        }

        return (status);
    }

    /**
     * Flushes data for all file writers and waits for confirmation of a successful flush.
     * @return - OK or ABEND
     */
    public Status flush() {
        Status status = Status.OK;
        if (isAvroOCF) {
            // Stops at the first manager whose flush fails and returns that status; managers after
            // it are not flushed.
            Iterator<AvroFileWriterManager> iterator = avroFileWriterManagerMap.values().iterator();
            while (iterator.hasNext()) {
                AvroFileWriterManager avroFileWriterManager = iterator.next();
                status = avroFileWriterManager.flush();
                if (status != Status.OK) {
                    break;
                }
            }
        } else {
            for (BytesFileWriterManager bytesFileWriterManager : bytesFileWriterManagerMap.values())
            {
                status = bytesFileWriterManager.flush();
                if (status != Status.OK) {
                    break;
                }
            }

        }

        return (status);
    }


    /**
     * This method blocks until all files have completed their finalize actions.
     */
    public void waitForFinalizeCompletion() {
        // One start time is taken and passed to every manager, so time each manager measures
        // counts from the start of this call, not from when its own turn comes.
        final long startTime = System.currentTimeMillis();
        if (isAvroOCF) {
            for (AvroFileWriterManager avroFileWriterManager : avroFileWriterManagerMap.values())
            {
                avroFileWriterManager.waitForFinalizeCompletion(startTime);
            }
        } else {
            for (BytesFileWriterManager bytesFileWriterManager : bytesFileWriterManagerMap.values())
            {
                bytesFileWriterManager.waitForFinalizeCompletion(startTime);
            }
        }
    }

    /**
     * Returns OK when there is nothing to restore; otherwise hands every state file to the restore
     * path for the configured format.
     */
    private Status restoreState() {
        Status status = Status.OK;

        String stateDirectory = config.getStateFileDirectory();
        FilenameFilter filter = new StateFilenameFilter();
        File[] fileArray = FWFileUtils.getFilesInDirectory(stateDirectory, filter, null);
        // Without state files no version points at any saved metadata, so old .tmd files are
        // deleted. Otherwise a fresh start at version 0 could load a stale one.
        if (fileArray == null || fileArray.length == 0) {
            logger.info("No state files found in directory [" + stateDirectory + "].  No state to restore.");
            //No state is available to be restored, so clean up the table metadata files.
            FilenameFilter tmdFilter = new TableMetadataFilenameFilter();
            File[] tmdFileArray = FWFileUtils.getFilesInDirectory(stateDirectory, tmdFilter, null);
            if(tmdFileArray != null && tmdFileArray.length!=0)
            {
                Arrays.stream(tmdFileArray).forEach(File::delete);
                logger.info("Purged table metadata files in the directory[{}].",stateDirectory);
            }
        } else  {
            logger.info("Restoring state for [" + fileArray.length + "] state files in directory [" + stateDirectory + "].");
            if (isAvroOCF) {
                status = restoreStateAvro(fileArray);
            } else {
                status = restoreStateBytes(fileArray);
            }
        }
        return status;
    }

    /**
     * Restores each state file in array order and stops at the first failure, returning ABEND
     * without running the final roll.
     */
    private Status restoreStateBytes(File[] fileArray) {
        Status status = Status.OK;

        for (int i = 0; i < fileArray.length; i++) {
            FileWriterState fws = new FileWriterState(config.getSync());

            File file = fileArray[i];
            if (fws.restoreState(file) != Status.OK) {
                logger.error("Failed to restore state file [" + file.getName() + "].");
                status = Status.ABEND;
                break;
            }
            TableName tableName = fws.getTableName();
            logger.info("Restoring state for file [" + file.getName() + "] for table [" + tableName.getOriginalName() + "].");
            // The version must be recorded before the getter runs, because creating the manager
            // reads this map to choose the .tmd file.
            tableNameMetadataVersionMap.put(tableName, fws.getTableMetadataVersion());
            logger.info("Restored metadata version[{}] for table[{}].",fws.getTableMetadataVersion(),tableName.getOriginalName());
            // A state file written in Avro format cannot be restored by a bytes handler, so it
            // aborts the restore.
            if (fws.getFormat().equals("bytes")) {
                BytesFileWriterManager bfwm = getBytesFileWriterManager(tableName);
                if(bfwm==null){
                    //Table metadata is not available. Abend.
                    logger.error("Cannot restore state for Table[{}]. Table metadata for this table cannot be restored from disk.", tableName);
                    return Status.ABEND;
                }
                status = bfwm.restoreFileWriter(fws);
            } else { //avro OCF - shouldn't happen
                logger.error("Cannot restore state for file [" + file.getName() + "] for table [" + tableName.getOriginalName() + "].  State format is Avro but File Writer Handler is configured for bytes.");
                status = Status.ABEND;
            }

            if (status != Status.OK) {
                break;
            }
        }
        // Restored writers are finished and rolled only when every state file was restored.
        if (status == Status.OK) {
            status = finishRestoreBytes();
        }
        return status;
    }

    /**
     * Avro counterpart of restoreStateBytes with the same order, version-first rule and
     * stop-on-failure behavior.
     */
    private Status restoreStateAvro(File[] fileArray) {
        Status status = Status.OK;

        for (int i = 0; i < fileArray.length; i++) {
            FileWriterState fws = new FileWriterState(config.getSync());

            File file = fileArray[i];
            if (fws.restoreState(file) != Status.OK) {
                logger.error("Failed to restore state file [" + file.getName() + "].");
                status = Status.ABEND;
                break;
            }

            TableName tableName = fws.getTableName();
            logger.info("Restoring state for file [" + file.getName() + "] for table [" + tableName.getOriginalName() + "].");
            // Recorded before getAvroFileWriterManager so initAvroFileWriterManager loads the
            // matching .tmd version.
            tableNameMetadataVersionMap.put(tableName, fws.getTableMetadataVersion());
            logger.info("Restored metadata version[{}] for table[{}].",fws.getTableMetadataVersion(),tableName.getOriginalName());

            if (fws.getFormat().equals("avro")) {
                AvroFileWriterManager afwm = getAvroFileWriterManager(tableName);
                if(afwm==null){
                    //Table metadata is not available. Abend.
                    logger.error("Cannot restore state for Table[{}]. Table metadata for this table cannot be restored from disk.", tableName);
                    return Status.ABEND;
                }
                status = afwm.restoreFileWriter(fws);
            } else {
                logger.error("Cannot restore state for file [" + file.getName() + "] for table [" + tableName.getOriginalName() + "].  State format is bytes but File Writer Handler is configured for Avro.");
                status = Status.ABEND;
            }

            if (status != Status.OK) {
                break;
            }
        }
        if (status == Status.OK) {
            status = finishRestoreAvro();
        }
        return status;
    }

    /**
     * For each cached manager, ends restore mode and then rolls it with false; the first failing
     * roll stops the loop and its status is returned.
     */
    private Status finishRestoreBytes() {
        Status status = Status.OK;
        for (BytesFileWriterManager bfm : bytesFileWriterManagerMap.values()) {
            bfm.completeRestoreProcess();

            //Roll each restored writer once the restore is complete.
            status = bfm.roll(false);
            if (status != Status.OK) {
                break;
            }
        }
        return status;
    }

    /**
     * Same finish sequence for Avro managers: end restore mode, roll with false, stop at the first
     * failure.
     */
    private Status finishRestoreAvro() {
        Status status = Status.OK;
        for (AvroFileWriterManager afm : avroFileWriterManagerMap.values()) {
            afm.completeRestoreProcess();

            //Roll each restored writer once the restore is complete.
            status = afm.roll(false);
            if (status != Status.OK) {
                break;
            }
        }
        return status;
    }

}
