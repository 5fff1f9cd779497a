/*
 * Receives change data from the adapter framework and formats each operation with the configured
 * formatter. It writes the result through a FileWritersManager into local files, either as raw
 * bytes or as Avro records. The property setters fill a FileWriterConfiguration that init reads to
 * build the runtime files, the optional event handler framework and the writers manager, so all
 * setters must run before init. Operations reach processOp one at a time from operationAdded in
 * operation mode, or in a batch from transactionCommit otherwise, and processOp tracks the
 * transaction ID that commit turns into the checkpoint. The FileWriterException handed to the
 * writers manager is polled so a recorded failure turns later calls into ABEND.
 */
package oracle.goldengate.handler.filewriter;

import java.util.Iterator;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsOperation.OpType;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.attime.AtTimeTriggersManager;
import oracle.goldengate.datasource.eventhandler.EventHandlerFramework;
import oracle.goldengate.datasource.format.NgObjectFormattedData;
import oracle.goldengate.datasource.handler.NgFormattedOutputHandler;
import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.format.avro.AvroHDFSOperationFormatter;
import oracle.goldengate.format.avro.AvroHDFSRowFormatter;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a formatted output handler that writes data files to local file system.
 * This class is configured as the handler in the gg properties file.  It implements the handler
 * call backs of the adapter framework.
 */
public class FileWriterHandler extends NgFormattedOutputHandler {
    private static final Logger logger = LoggerFactory.getLogger(FileWriterHandler.class);
    
    /**
     * Holds every value passed to the property setters; init reads it to build the path and file
     * name mappers, the at-time triggers, the runtime files and the writers manager, so values set
     * after init are not picked up by those objects.
     */
    private FileWriterConfiguration config;
    /**
     * Created at the end of init and used by every write, flush, roll and close path, so none of
     * those methods may run before init completes.
     */
    private transient FileWritersManager writersMgr;
    /**
     * The transaction ID that transactionCommit passes to setTargetCheckpoint; it is updated by
     * processOp for each operation and by rollAction from the roll event parameters.
     */
    private GGTranID latestTranId;
    /**
     * Set once in init by detectOutputAvroOCF; selects the Avro record path over the byte path for
     * every op.
     */
    private boolean isAvroOCF = false;
    
    /**
     * One instance is created in the constructor and shared with the writers manager in init; each
     * processing, commit and flush call polls it and returns ABEND once it reports that an
     * exception occurred.
     */
    private transient FileWriterException fileWriterException;
    
    //Event Framework
    private transient EventHandlerFramework eventHandlerFW = null;
    
    /**
     * Created and initialized in init before the summary is logged, because the summary reads the
     * owner and control file names from it; destroy closes it.
     */
    private transient FWRuntimeFiles fwRuntimeFiles;
    
   /**
    * Constructor for FileWriterHandler.  Must call the super and set the operation mode as required.
    */
    public FileWriterHandler() {
        // The superclass receives operation mode as the processing mode; isOperationMode later
        // decides whether operations are processed as they arrive or at commit.
        super(TxOpMode.op);
        this.config = new FileWriterConfiguration();
        // Created here rather than in init so the same object can be handed to the writers manager
        // and checked by this handler.
        fileWriterException = new FileWriterException();
    }
    
    // The methods below are the call back methods
    //  which are used to set the configuration property value during property parsing.
    public void setMaxFileSize(String size) {
        // Each setter below only copies its property value into config; none of them has an effect
        // until init reads config.
        config.setMaxFileSize(size);
    }
    
    public void setFileRollInterval(String interval) {
        config.setFileRollInterval(interval);
    }
    
    public void setInactivityRollInterval(String interval) {
        config.setInactivityRollInterval(interval);
    }
    
    public void setFileNameMappingTemplate(String fnmt) {
        config.setFileNameMappingTemplate(fnmt);
    }
    
    public void setFileRenameMappingTemplate(String frnmt) {
        config.setFileRenameMappingTemplate(frnmt);
    }
    
    public void setPathMappingTemplate(String pmt) {
        config.setPathMappingTemplate(pmt);
    }
    
    public void setMovePathMappingTemplate(String mpmt) {
        config.setMovePathMappingTemplate(mpmt);
    }
    
    public void setFileWriteActiveSuffix(String suffix) {
        config.setFileWriteActiveSuffix(suffix);
    }
    
    public void setStateFileDirectory(String sfd) {
        config.setStateFileDirectory(sfd);
    }
    
    /**
     * When true, flush rolls all files at shutdown; when false, flush only closes them so state
     * carries over to the next run.
     */
    public void setRollOnShutdown(boolean rollOnShutdown) {
        config.setRollOnShutdown(rollOnShutdown);
    }
    
    public void setFinalizeAction(String action) {
        config.setFinalizeAction(action);
    }
    
    /**
     * Must be true when the formatter writes Avro OCF files, otherwise detectOutputAvroOCF throws
     * a ConfigException during init.
     */
    public void setPartitionByTable(boolean pbt) {
        config.setPartitionByTable(pbt);
    }
    
    public void setMaxShutdownWaitPeriod(String interval) {
        config.setMaxShutdownWaitPeriod(interval);
    }
    
    /**
     * A non-empty name makes init create and initialize an EventHandlerFramework; an empty or null
     * name leaves it null.
     */
    public void setEventHandler(String eventHandlerName) {
        config.setEventHandler(eventHandlerName);
    }
    
    /**
     * A non-empty value makes init build an AtTimeTriggersManager from it; an empty or null value
     * means no time-of-day triggers.
     */
    public void setAtTime(String atTime) {
        config.setAtTime(atTime);
    }
    
    public void setBom(String bs) {
        config.setBom(bs);
    }
    
    public void setCreateOwnerFile(boolean create) {
        config.setCreateOwnerFile(create);
    }
    
    public void setCreateControlFile(boolean create) {
        config.setCreateControlFile(create);
    }
    
    public void setControlFileDirectory(String dir) {
        config.setControlFileDir(dir);
    }
    
    public void setControlFileDelimiter(String delimiter) {
        config.setControlFileDelimiter(delimiter);
    }
    
    public void setBufferSize(int size) {
        config.setBufferSize(size);
    }
    
    public void setSync(boolean sync) {
        config.setSync(sync);
    }
    
    public void setAvroCodec(String codec) {
        config.setAvroCodec(codec);
    }
    
    public void setMaxInlineLobSize(int size) {
        config.setMaxInlineLobSize(size);
    }
    
    public void setHandleLargeLob(boolean val) {
        config.setHandleLargeLob(val);
    }
    
    public void setDeferAvroFlush(boolean defer) {
        config.setDeferAvroFlush(defer);
    }
    
    public void setRollOnTruncate(boolean rot) {
        config.setRollOnTruncate(rot);
    }
    

    
    /**
     * Initialization method.  This method is called once at the start.  Configuration is finalized in this method and then
     * the handler is initialized and ready to run.
     */
    @Override
    public void init(DsConfiguration conf, DsMetaData metaData) {
        // Runs first so the superclass is initialized before detectOutputAvroOCF inspects the
        // formatter and before getMode and getIncludeTokens are read for the summary.
        super.init(conf, metaData);
        
        // Sets isAvroOCF, which the summary, writersMgr.init and every processOp call depend on;
        // it can throw ConfigException and stop init.
        detectOutputAvroOCF();
        
        this.fwRuntimeFiles = new FWRuntimeFiles();
        this.fwRuntimeFiles.setFileWriterConfiguration(config);
        // Must follow setFileWriterConfiguration because the owner and control file names logged
        // below come from this object.
        this.fwRuntimeFiles.init();
        
        // The path and file name mappers are dereferenced in the summary, while the move path and
        // rename mappers may be null and are only logged when present.
        TemplateNameMapper pathMapper = config.instantiatePathMapping();
        TemplateNameMapper fileNameMapper = config.instantiateFileNameMapping();
        TemplateNameMapper movePathMapper = config.instantiateMovePathMapping();
        TemplateNameMapper fileRenameMapper = config.instantiateFileRenameMapping();
        
        // Within this method the trigger manager only feeds the configuration summary; it stays
        // null when no at-time value is set.
        AtTimeTriggersManager attm = null;
        if(config.getAtTime() != null && !config.getAtTime().isEmpty()) {
            attm = new AtTimeTriggersManager();
            attm.init(config.getAtTime());
        }
        
        // The whole summary is built only when info logging is on, so none of the following string
        // building runs otherwise.
        if (logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("**** Begin File Writer Handler - Configuration Summary ****");
            sb.append(System.lineSeparator());
            sb.append("  Mode of operation is set to ").append(this.getMode()).append(".");
            sb.append(System.lineSeparator());
            // The byte order mark is reported only for byte output; Avro OCF output never mentions
            // it.
            if (!isAvroOCF && config.getBomString() != null && !config.getBomString().isEmpty()) {
                sb.append("  Data files will contain a byte order mark of bytes [")
                    .append(config.getBomString())
                    .append("].");
                sb.append(System.lineSeparator());
            }
            sb.append("  Data files will be written to the directory generated using the template [");
            pathMapper.logState(sb);
            sb.append("].");
            sb.append(System.lineSeparator());
            if (movePathMapper != null) {
                sb.append("  Data files, once finalized, will be moved to the directory generated  using the template [");
                movePathMapper.logState(sb);
                sb.append("].");
                sb.append(System.lineSeparator());
            }
            sb.append("  Data file names will be generated using the template [");
            fileNameMapper.logState(sb);
            sb.append("].");
            sb.append(System.lineSeparator());
            if (config.getFileWriteActiveSuffix() != null) {
                sb.append("  Data files which have not been finalized will have the suffix [")
                .append(config.getFileWriteActiveSuffix()).append("] appended.");
                sb.append(System.lineSeparator());
            }
            if (fileRenameMapper != null) {
                sb.append("  Data files at finalization will be renamed using the template [");
                fileRenameMapper.logState(sb);
                sb.append("].");
                sb.append(System.lineSeparator());
            }
            sb.append("  State files will be written in the directory [");
            sb.append(config.getStateFileDirectory());
            sb.append("].");
            sb.append(System.lineSeparator());
            if (this.getIncludeTokens()) {
                sb.append("  Tokens will be included in the output.");
            } else {
                sb.append("  Tokens will not be included in the output.");
            }
            sb.append(System.lineSeparator());
            sb.append("  The maximum file size has been set to [").append(config.getMaxFileSize())
                .append("] bytes.");
            sb.append(System.lineSeparator());
            if (config.getPartitionByTable()) {
                sb.append("  Operation data will be partitioned by table into separate output files.");
            } else {
                sb.append("  Operations date will not be partitioned by table and will instead be interlaced in output files.");
            }
            sb.append(System.lineSeparator());
            // A roll interval of zero or less is reported as time-based rolling being off; the
            // inactivity interval below follows the same rule.
            if (config.getFileRollInterval() > 0L) {
                sb.append("  File rolling based on time is configured to occur after [")
                    .append(config.getFileRollInterval())
                    .append("] milliseconds.");
            } else {
                sb.append("  Rolling of files based on time is configured as off.");
            }
            sb.append(System.lineSeparator());
            if (config.getInactivityRollInterval() > 0L) {
                sb.append("  Rolling of files on write inactivity has been configured to occur after [")
                .append(config.getInactivityRollInterval())
                .append("] milliseconds.");
            } else {
                sb.append("  Rolling of files based on write inactivity is configured as off.");
            }
            sb.append(System.lineSeparator());
            
            if (attm == null) {
                sb.append("  Rolling files at specific points in time is not configured.");
                sb.append(System.lineSeparator());
            } else {
                sb.append("  Rolling files at specific points in time is configured.");
                sb.append(System.lineSeparator());
                attm.logTriggers(sb);
            }
            
            if (config.getRollOnShutdown()) {
                sb.append("  The File Writer Handler will roll all open files on shutdown.  No state will be carried forward to the next run.");
            } else {
                sb.append("  The File Writer Handler will not roll open files on shutdown.  State will be carried forward.");
            }
            sb.append(System.lineSeparator());
            
            if (config.getRollOnTruncate()) {
                sb.append("  The File Writer Handler will roll files on the occurance of a truncate operation.");
            } else {
                sb.append("  The File Writer Handler will not roll files on the occurance of a truncate oepration.");
            }
            sb.append(System.lineSeparator());
            
            sb.append("  The File Writer Handler will take the following actions with data files at finalization.");
            sb.append(System.lineSeparator());
            if (config.getFileWriteActiveSuffix() != null) {
                sb.append("    Data files will have the suffix [")
                    .append(config.getFileWriteActiveSuffix())
                    .append("] stripped off.");
                sb.append(System.lineSeparator());
            }
            // Each finalize action maps to one sentence; any other value adds nothing, leaving
            // only the line separator.
            switch (config.getFinalizeAction()) {
                case ACTION_NONE:
                    sb.append("    Data files will be left in place.");
                    break;
                case ACTION_DELETE:
                    sb.append("    Data files will be deleted.");
                    break;
                case ACTION_MOVE:
                    sb.append("    Data files will be moved but maintain their original name.");
                    break;
                case ACTION_RENAME:
                    sb.append("    Data files will be renamed but maintain their original directory location.");
                    break;
                case ACTION_MOVE_RENAME:
                    sb.append("    Data files will be renamed and moved.");
                    break;
                default:
                    break;
            }
            sb.append(System.lineSeparator());

            // A zero or negative wait period is reported as an unbounded wait for event handlers
            // at shutdown.
            if (config.getMaxShutdownWaitPeriod() > 0L) {
                sb.append("  The handler will wait a maximum [")
                    .append(config.getMaxShutdownWaitPeriod())
                    .append("] milliseconds at shutdown to allow event handlers to complete.");
            } else {
                sb.append("  The handler will wait indefinitely at shutdown until all event handlers are complete.");
            }
            sb.append(System.lineSeparator());
            
            if (config.getCreateOwnerFile()) {
                sb.append("  The handler will create owner file [")
                .append(fwRuntimeFiles.getOwnerFileName()).append("].");
            } else {
                sb.append("  The handler will not create an owner file.");
            }

            sb.append(System.lineSeparator());
            
            if (config.getCreateControlFile()) {
                sb.append("  The handler will create control file [");
                sb.append(fwRuntimeFiles.getControlFileName());
                sb.append("].");
                sb.append(System.lineSeparator());
                sb.append("  The delimiter in the control file will be [").append(config.getControlFileDelimiter());
                sb.append("].");
            } else {
                sb.append("  The handler will not create a control file.");
            }
            
            sb.append(System.lineSeparator());
            if (config.getSync()) {
                sb.append("  POSIX sync call will be invoked at transaction commit/flush.");
            } else {
                sb.append("  POSIX sync call will not be invoked at transaction commit/flush.");
            }
            
            sb.append(System.lineSeparator());
            sb.append("  The individual file write buffer size has been set to [")
                .append(config.getBufferSize())
                .append("].");
            
            // The codec and deferred flush lines appear only for Avro OCF output, since they
            // concern the Avro writers alone.
            if (isAvroOCF) {
                sb.append(System.lineSeparator());
                sb.append("  The Avro Codec is set to [")
                    .append(config.getAvroCodecString())
                    .append("].");
                if (config.getDeferAvroFlush()) {
                    sb.append(System.lineSeparator());
                    sb.append("  The Avro flush will be deferred to TX commit.");
                }
            }

            sb.append(System.lineSeparator());
            sb.append("**** End File Writer Handler - Configuration Summary ****");
            sb.append(System.lineSeparator());
            logger.info(sb.toString());
        }
        
        //Initialize the Event Handler Framework
        if (config.getEventHandler() != null && !config.getEventHandler().isEmpty()) {
            logger.info("Initialize event handler [" + config.getEventHandler() + "].");
            eventHandlerFW = new EventHandlerFramework();
            Status status = eventHandlerFW.init(conf, config.getEventHandler());
            // Any status other than OK aborts init with a GGException, so the writers manager is
            // never created.
            if (status != Status.OK) {
                logger.error("The Event Handler Framework failed to initilize.");
                throw new GGException("The Event Handler Framework failed to initilize.");
            }
        }
        
        // All collaborators are set before init is called on the manager, and isAvroOCF selects
        // which kind of writers it prepares.
        writersMgr = new FileWritersManager();
        writersMgr.setFileWriterConfiguration(config);
        writersMgr.setFileWriterException(fileWriterException);
        writersMgr.setEventHandlerFramework(eventHandlerFW);
        writersMgr.setFWRuntimeFiles(fwRuntimeFiles);
        writersMgr.init(isAvroOCF, metaData);
    }
    
    
    
    /**
     * Called every time a roll event occurs. 
     * @param params The method is a call back method which gets passed parameters which 
     *   are unique to the synchronization operation.
     */
    public void rollAction(Object[] params) {
        // Rolls every open file first, then records the checkpoint; params[0] must be a GGTranID
        // and params[1] a Long, otherwise the casts throw.
        writersMgr.rollAll();
        latestTranId = (GGTranID) params[0];
        // Passes the gain to the static stats reporter, which reportStatus reads.
        FileWriterStatsReporter.setOperationAggregatorGain((Long) params[1]);
    }
    
    /**
     * The operation (row change) is already parsed and sliced 
     * out for the handler here.
     * 
     * @return Result (Status.OK) if processed, any other value
     *         results in an abend.
     * 
     */
    @Override
    public Status operationAdded(DsEvent e, DsTransaction transaction, DsOperation operation) {
        logger.trace("Invoked File Writer Handler method \"operationAdded\".");
        
        // The superclass result is returned unchanged unless operation mode is on, in which case
        // processOp's status replaces it.
        Status status = super.operationAdded(e, transaction, operation);
        if (isOperationMode()) {
            // Each operation is wrapped in fresh Tx and Op adapters built from the current
            // metadata and configuration.
            Tx tx = new Tx(transaction, getMetaData(), getConfig());
            TableMetaData tMeta = operation.getTableMetaData();
            Op op = new Op(operation, tMeta, getConfig());
            status = processOp(tx, op);
            
        } 
       
        return status;
    }
    
    /**
     * Event which represents transaction commit.  The handler is being offered a complete 
     * transaction of data for processing.  
     * 
     */
    @Override
    public Status transactionCommit(DsEvent e, DsTransaction transaction) {
        logger.trace("Invoked File Writer Handler method \"transactionCommit\".");
        Status status = super.transactionCommit(e, transaction);
        
        // Checked before any work so a failure recorded by the writers manager aborts the commit
        // without writing more data.
        if (fileWriterException.didExceptionOccur()) {
            return Status.ABEND;
        }
        
        Tx tx = new Tx(transaction, getMetaData(), getConfig());
        
        // In transaction mode the operations were not written as they arrived, so they are all
        // processed here, stopping at the first non-OK status.
        if (!isOperationMode()) {
            // process op by op
            Iterator<Op> iterator = tx.iterator();
            while (iterator.hasNext()) {
                Op op = iterator.next();
                status = processOp(tx, op);
                if (status != Status.OK) {
                    break;
                }
            }
        }
        
        // Files are flushed only when every operation succeeded; a failure keeps its own status
        // and skips the flush.
        if (status == Status.OK) {
            status = writersMgr.flush();
        }
        
        // Only a successful flush sets the target checkpoint to the last tracked transaction ID
        // and reports CHKPT to the framework.
        if (status == Status.OK) {
            setTargetCheckpoint(latestTranId);
            status = Status.CHKPT;
        }
        
        return status;
    }
    
    public Status processOp(Tx currentTx, Op op) {
        Status status = Status.OK;
        
        // Returns ABEND before touching latestTranId, so a recorded failure never moves the
        // checkpoint.
        if (fileWriterException.didExceptionOccur()) {
            return Status.ABEND;
        }

        // Compute the checkpoint
        if (op.getOperation().getNextOpTranID() == null) {
            // This is the last operation in the transaction
            latestTranId = op.getOperation().getTranID();
        } else {
            // There are still more change records in this current
            // transaction, so the checkpoint is based on the next one.
            latestTranId = op.getOperation().getNextOpTranID();
        }
        
        // The flag fixed in init picks one write path for every operation; both paths format the
        // operation and then write each produced record.
        if (isAvroOCF) {
            status = processOpAvro(currentTx, op);
        } else {
            status = processOpBytes(currentTx, op);
        }
        
        return status;
    }
       
    private Status processOpBytes(Tx currentTx, Op op) {
        Status status = Status.OK;
        
        if (logger.isDebugEnabled()) {
            logger.debug("Process operation: table=[" + op.getTableName() + 
                    "], op pos=" + op.getPosition() + ", tx pos=" + currentTx.getTranID() + ", op ts=" + op.getTimestamp());
        }
    
        TableMetaData tMeta = op.getTableMeta();
        // A fresh container is created for each operation so the records from one operation never
        // mix with another's.
        NgFormattedData data = formatter.createNgFormattedData();
        try {
            // Any exception from the formatter is logged and turned into ABEND instead of being
            // thrown, so nothing is written for that operation.
            formatter.formatOp(currentTx.getTransaction(), op.getOperation(), tMeta, data);
        } catch (Exception e) {
            logger.error("File Writer Handler failed to process operation: table=[" + op.getTableName() + 
                    "], op pos=" + op.getPosition() + ", tx pos=" + currentTx.getTranID() + ", op ts=" + op.getTimestamp(), e);
            status = Status.ABEND;
        }
     
        // Resolved before the status check, but only used when formatting succeeded.
        FWOpType fwOpType = resolveFWOpType(op);
        
        if (status == Status.OK) {
            // The manager is looked up by table name, which lets the writers manager keep separate
            // files per table when partitioning is on.
            BytesFileWriterManager writer = writersMgr.getBytesFileWriterManager(op.getTableName());
            // For example, an update formatted into two records is written as record 0 with
            // FW_DELETE and record 1 with FW_INSERT; a single-record update stays FW_UPDATE.
            boolean splitUpdate = fwOpType == FWOpType.FW_UPDATE && data.size() > 1;
            
            for (int i = 0; i < data.size(); i++) {
                // An update producing several records is written as a delete of the before image followed by inserts
                if (splitUpdate) {
                    if (i == 0) {
                        //The before image
                        fwOpType = FWOpType.FW_DELETE;
                    } else {
                        fwOpType = FWOpType.FW_INSERT;
                    }
                }
    
                byte[] byteData = data.getBytes(i);
                // Records are written in formatter order, and the first failed write ends the
                // loop, so later records of the operation are not written.
                status = writer.write(byteData, fwOpType);
                if (status != Status.OK) {
                    logger.error("File Writer Handler failed to write to file for operation: table=[" + op.getTableName() + 
                            "], op pos=" + op.getPosition() + ", tx pos=" + currentTx.getTranID() + ", op ts=" + op.getTimestamp());
                    break;
                }
            }
        }
        return status;
    }
    
    private Status processOpAvro(Tx currentTx, Op op) {
        Status status = Status.OK;
        
        if (logger.isDebugEnabled()) {
            logger.debug("Process operation: table=[" + op.getTableName() + 
                    "], op pos=" + op.getPosition() + ", tx pos=" + currentTx.getTranID() + ", op ts=" + op.getTimestamp());
        }
        
        TableMetaData tMeta = op.getTableMeta();
        // The cast assumes an Avro formatter, which detectOutputAvroOCF guarantees whenever this
        // path is chosen.
        NgObjectFormattedData data = (NgObjectFormattedData) formatter.createNgFormattedData();
        try {
            formatter.formatOp(currentTx.getTransaction(), op.getOperation(), tMeta, data);
        } catch (Exception e) {
            logger.error("File Writer Handler failed to process operation: table=[" + op.getTableName() + 
                    "], op pos=" + op.getPosition() + ", tx pos=" + currentTx.getTranID() + ", op ts=" + op.getTimestamp(), e);
            status = Status.ABEND;
        }
        
        if (status == Status.OK) {
            // Avro OCF output always partitions by table, as enforced in init, so each table name
            // maps to its own Avro writer manager.
            AvroFileWriterManager writer = writersMgr.getAvroFileWriterManager(op.getTableName());
          
            GenericRecord rec;
            Schema schema;
            FWOpType fwOpType = resolveFWOpType(op);
            // Uses the same split as the byte path: with two records, the first goes out as
            // FW_DELETE and the second as FW_INSERT.
            boolean splitUpdate = fwOpType == FWOpType.FW_UPDATE && data.size() > 1;
            
            for (int i = 0; i < data.size(); i++) {
                // Each record is cast to a GenericRecord and passed with its schema and the whole
                // Op to the writer.
                rec = (GenericRecord) data.getObjects(i);
                schema = (Schema) data.getSchemas(0);
                
                // An update producing several records is written as a delete of the before image followed by inserts
                if (splitUpdate) {
                    if (i == 0) {
                        //The before image
                        fwOpType = FWOpType.FW_DELETE;
                    } else {
                        fwOpType = FWOpType.FW_INSERT;
                    }
                }
    
                if (status == Status.OK) {
                    // The write is attempted only while the status is OK, and a failure then
                    // breaks out after logging.
                    status = writer.write(op, rec, schema, fwOpType);
                }
                
                if (status != Status.OK) {
                    logger.error("HDFS Avro Handler failed to write to HDFS for operation: table=[" + op.getTableName() + 
                            "], op pos=" + op.getPosition() + ", tx pos=" + currentTx.getTranID() + ", op ts=" + op.getTimestamp());
                    break;
                }
            }
        }
        return status;
    }
    
    /**
     * Always true, which makes the framework use the checkpoint that transactionCommit sets from
     * latestTranId.
     */
    public boolean isTargetCheckpointMode() {
        return true;
    }
    
    /**
     * Perform the final flush.  Files are either rolled or closed depending on the roll on shutdown setting.
     */
    @Override
    public Status flush(DsEvent event) {
        logger.info("File Writer Handler - finalizing flush.");
        
        // The superclass flush runs first; its status gates the writers flush below.
        Status status = super.flush(event);
        
        // A recorded writer failure stops shutdown processing at once, skipping the flush, roll or
        // close and the wait for finalization.
        if (fileWriterException.didExceptionOccur()) {
            logger.error("An exception has occurred in the File Writer Handler.  The final flush cannot be completed.");
            return Status.ABEND;
        }
    
        if (status == Status.OK) {
            // Pending data is flushed before any roll or close so nothing buffered is lost.
            status = writersMgr.flush();
        }
        
        // With roll on shutdown, files are rolled only if every earlier step succeeded; otherwise
        // the error status is kept and files stay open for closing elsewhere.
        if (config.getRollOnShutdown()) {
            //roll all files so no state is carried forward to next run
            if (status != Status.OK) {
                logger.error("The File Writer Handler encountered a problem in the final flush call.  Files cannot be rolled at shutdown.");
            } else {
                status = writersMgr.rollAll();
            }
        } else {
            //Can carry forward state to next run, just close all open file handles.
            status = writersMgr.closeAll();
        }
        
        // Always waits for finalize work started by rolls, regardless of the status being
        // returned.
        writersMgr.waitForFinalizeCompletion();
       
        return status;
    }
    
    /**
     * Called once when the handler shuts down.  Make sure any open resources are closed here.
     */
    @Override
    public void destroy() {
        logger.info("File Writer Handler - destroy.");
        // Both resources are optional, so each is null-checked; they are released before the
        // superclass is destroyed.
        if (eventHandlerFW != null) {
            eventHandlerFW.destroy();
        }
        
        if (fwRuntimeFiles != null) {
            fwRuntimeFiles.close();
        }
        
        super.destroy();
    }
    
    
    /**
     * DDL operations are passed to the parent; no additional handling is done here.
     */
    @Override
    public Status ddlOperation(OpType opType, ObjectType objectType, String objectName, String ddlText) {
        Status status = super.ddlOperation(opType, objectType, objectName, ddlText);
        
        if (status == Status.OK) {
        }
        return status;
    }
    
    /**
     * metaDataChanged is an event that is fired after the metadata has changed
     * or we receive something with a new version.
     */
    @Override
    public Status metaDataChanged(DsEvent e, DsMetaData meta) {
        Status status = super.metaDataChanged(e, meta);
        if (status == Status.OK) {
            // The event source is cast to TableMetaData, so this event is expected to carry a
            // table's metadata.
            TableMetaData tMeta = (TableMetaData) e.getEventSource();
            logger.info("Metadata changed " + tMeta.getTableName().getOriginalName());
            
            TableName tableName = tMeta.getTableName();
            // Rolls the files of that table using the new metadata looked up by table name, so
            // later records use the changed layout.
            status = writersMgr.rollMetadataChange(meta.getTableMetaData(tableName));
        }
        return status;
    }
    
    private void detectOutputAvroOCF() {
        // Only these two Avro formatters switch the handler to Avro OCF output; every other
        // formatter uses the byte path.
        if (formatter instanceof AvroHDFSRowFormatter || formatter instanceof AvroHDFSOperationFormatter) {
            isAvroOCF = true;
            
            // Avro OCF output without table partitioning is rejected with a ConfigException, which
            // aborts init.
            if (!config.getPartitionByTable()) {
                String err = "The File Writer is writing Avro OCF files.  Data must be partitioned by table.  "
                        + "Please set the [gg.handler.name.partitionByTable] configuration property to true or select a different format.";
                logger.error(err);
                throw new ConfigException(err);
            }
        }
    }
    
    private FWOpType resolveFWOpType(Op op) {
        FWOpType rtnType;
        
        // Checks run in the order insert, update, delete, truncate; any other operation type maps
        // to FW_UNKNOWN and is still passed to the writer.
        if (op.getOperationType().isInsert()) {
            rtnType = FWOpType.FW_INSERT;
        } else if (op.getOperationType().isUpdate()) {
            rtnType = FWOpType.FW_UPDATE;
        } else if (op.getOperationType().isDelete()) {
            rtnType = FWOpType.FW_DELETE;
        } else if (op.getOperationType().isTruncate()) {
            rtnType = FWOpType.FW_TRUNCATE;
        } else {
            rtnType = FWOpType.FW_UNKNOWN;
        }
        return rtnType;
    }
    
    /**
     * Report on handler health and metrics.
     */
    public String reportStatus() {
        // Reads from the static reporter that rollAction updates, so the report reflects state
        // kept outside this instance.
        return FileWriterStatsReporter.reportStatus();
    }
}
