/*
 * Stand-in for the replication host's event handler API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource.eventhandler;

import java.util.Properties;

import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Stand-in: what the event handlers are told of one data file before it is finalized.
 */
public class EventState {
    /**
     * The name under which all tables share one data file when data is not partitioned by table.
     */
    public static final TableName interlacedTableName = new TableName("INTERLACED");

    private Properties properties;
    private boolean metadataChange;
    private TableMetaData tableMetadata;
    private OperationCountInfo operationCountInfo;

    /** @param properties The data file's state properties. */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /** @return The data file's state properties. */
    public Properties getProperties() {
        return properties;
    }

    /** @param metadataChange Whether the table metadata changed with this file. */
    public void setMetadataChange(boolean metadataChange) {
        this.metadataChange = metadataChange;
    }

    /** @return Whether the table metadata changed with this file. */
    public boolean isMetadataChange() {
        return metadataChange;
    }

    /** @param tableMetadata The table metadata of the file, or null when interlaced. */
    public void setTableMetadata(TableMetaData tableMetadata) {
        this.tableMetadata = tableMetadata;
    }

    /** @return The table metadata of the file, or null when interlaced. */
    public TableMetaData getTableMetadata() {
        return tableMetadata;
    }

    /** @param operationCountInfo The file's operation counts. */
    public void setOperationCountInfo(OperationCountInfo operationCountInfo) {
        this.operationCountInfo = operationCountInfo;
    }

    /** @return The file's operation counts. */
    public OperationCountInfo getOperationCountInfo() {
        return operationCountInfo;
    }
}
