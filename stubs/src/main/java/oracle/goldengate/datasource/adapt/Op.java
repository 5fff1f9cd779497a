/*
 * Stand-in for the replication host's adapter API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource.adapt;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsOperation.OpType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Stand-in: an operation together with its table's metadata.
 */
public class Op {
    private final DsOperation operation;
    private final TableMetaData tableMeta;

    /**
     * @param operation The operation.
     * @param tableMeta Its table's metadata.
     * @param config The host's properties (not read by the stand-in).
     */
    public Op(DsOperation operation, TableMetaData tableMeta, DsConfiguration config) {
        this.operation = operation;
        this.tableMeta = tableMeta;
    }

    /**
     * @return The operation.
     */
    public DsOperation getOperation() {
        return operation;
    }

    /**
     * @return Its table's metadata.
     */
    public TableMetaData getTableMeta() {
        return tableMeta;
    }

    /**
     * @return Its table's name.
     */
    public TableName getTableName() {
        return tableMeta.getTableName();
    }

    /**
     * @return The kind of change.
     */
    public OpType getOperationType() {
        return operation.getOperationType();
    }

    /**
     * @return The operation's position.
     */
    public long getPosition() {
        return operation.getPosition();
    }

    /**
     * @return The operation's time in milliseconds.
     */
    public long getTimestamp() {
        return operation.getTimestamp();
    }
}
