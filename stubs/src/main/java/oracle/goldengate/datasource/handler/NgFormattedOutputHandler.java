/*
 * Stand-in for the replication host's formatted output handler base class (see README): it keeps
 * the mode, the formatter, the configuration, the metadata and the checkpoint, and answers OK.
 */
package oracle.goldengate.datasource.handler;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsOperation.OpType;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.format.DelimitedTextFormatter;
import oracle.goldengate.format.NgFormatter;
import oracle.goldengate.format.avro.AvroHDFSOperationFormatter;
import oracle.goldengate.format.avro.AvroHDFSRowFormatter;
import oracle.goldengate.util.ConfigException;

/**
 * Stand-in: the base of a handler whose operations are formatted by the configured formatter.
 */
public abstract class NgFormattedOutputHandler implements DataSourceListener {
    /**
     * The formatter made at init from the format property.
     */
    protected NgFormatter formatter;
    private TxOpMode mode;
    private String format = "delimitedtext";
    private DsConfiguration config;
    private DsMetaData metaData;
    private GGTranID targetCheckpoint;

    /**
     * @param mode The default mode.
     */
    protected NgFormattedOutputHandler(TxOpMode mode) {
        this.mode = mode;
    }

    /**
     * @param mode op or tx.
     */
    public void setMode(String mode) {
        this.mode = TxOpMode.valueOf(mode);
    }

    /**
     * @return The mode.
     */
    public TxOpMode getMode() {
        return mode;
    }

    /**
     * @return Whether operations are handled as they arrive.
     */
    public boolean isOperationMode() {
        return mode == TxOpMode.op;
    }

    /**
     * @param format delimitedtext, avro_row_ocf or avro_op_ocf.
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * @return false: the stand-in formatters write no tokens.
     */
    public boolean getIncludeTokens() {
        return false;
    }

    @Override
    public void init(DsConfiguration conf, DsMetaData metaData) {
        this.config = conf;
        this.metaData = metaData;
        switch (format) {
            case "delimitedtext":
                formatter = new DelimitedTextFormatter();
                break;
            case "avro_row_ocf":
                formatter = new AvroHDFSRowFormatter();
                break;
            case "avro_op_ocf":
                formatter = new AvroHDFSOperationFormatter();
                break;
            default:
                throw new ConfigException("The format [" + format + "] is not known.");
        }
    }

    /**
     * @return The host's properties.
     */
    public DsConfiguration getConfig() {
        return config;
    }

    /**
     * @return The metadata of every table.
     */
    public DsMetaData getMetaData() {
        return metaData;
    }

    /**
     * @param tranID The position up to which the host may consider the data written.
     */
    public void setTargetCheckpoint(GGTranID tranID) {
        targetCheckpoint = tranID;
    }

    /**
     * @return The checkpoint last set.
     */
    public GGTranID getTargetCheckpoint() {
        return targetCheckpoint;
    }

    @Override
    public Status metaDataChanged(DsEvent e, DsMetaData meta) {
        return Status.OK;
    }

    @Override
    public Status operationAdded(DsEvent e, DsTransaction transaction, DsOperation operation) {
        return Status.OK;
    }

    @Override
    public Status transactionCommit(DsEvent e, DsTransaction transaction) {
        return Status.OK;
    }

    /**
     * @param opType The kind of DDL.
     * @param objectType The kind of object.
     * @param objectName The object's name.
     * @param ddlText The DDL.
     * @return OK.
     */
    public Status ddlOperation(OpType opType, ObjectType objectType, String objectName, String ddlText) {
        return Status.OK;
    }

    @Override
    public Status flush(DsEvent e) {
        return Status.OK;
    }

    @Override
    public void destroy() {
    }

    /**
     * The host's roll callback; the default does nothing.
     *
     * @param params The roll's position and its count of operations.
     */
    public void rollAction(Object[] params) {
    }

    /**
     * @return The handler's status report; empty by default.
     */
    public String reportStatus() {
        return "";
    }

    /**
     * @return Whether the handler sets its own checkpoints; false by default.
     */
    public boolean isTargetCheckpointMode() {
        return false;
    }
}
