/*
 * Stand-in for the replication host's data source API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource;

import java.util.List;

import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Stand-in: one row change with its before and after images as text values (null for none).
 */
public class DsOperation {
    /**
     * The kind of row change.
     */
    public enum OpType {
        DO_INSERT, DO_UPDATE, DO_DELETE, DO_TRUNCATE;

        /**
         * @return Whether this is an insert.
         */
        public boolean isInsert() {
            return this == DO_INSERT;
        }

        /**
         * @return Whether this is an update.
         */
        public boolean isUpdate() {
            return this == DO_UPDATE;
        }

        /**
         * @return Whether this is a delete.
         */
        public boolean isDelete() {
            return this == DO_DELETE;
        }

        /**
         * @return Whether this is a truncate.
         */
        public boolean isTruncate() {
            return this == DO_TRUNCATE;
        }
    }

    private final OpType operationType;
    private final TableMetaData tableMetaData;
    private final List<String> before;
    private final List<String> after;
    private final GGTranID tranID;
    private GGTranID nextOpTranID;
    private final long timestamp;
    private final long position;

    /**
     * @param operationType The kind of change.
     * @param tableMetaData The table's metadata when the change was read.
     * @param before The before image, or null.
     * @param after The after image, or null.
     * @param tranID The operation's position.
     * @param timestamp The operation's time in milliseconds.
     * @param position The operation's position as a number.
     */
    public DsOperation(OpType operationType, TableMetaData tableMetaData, List<String> before, List<String> after,
            GGTranID tranID, long timestamp, long position) {
        this.operationType = operationType;
        this.tableMetaData = tableMetaData;
        this.before = before;
        this.after = after;
        this.tranID = tranID;
        this.timestamp = timestamp;
        this.position = position;
    }

    /**
     * @return The kind of change.
     */
    public OpType getOperationType() {
        return operationType;
    }

    /**
     * @return The table's metadata.
     */
    public TableMetaData getTableMetaData() {
        return tableMetaData;
    }

    /**
     * @return The table's name.
     */
    public TableName getTableName() {
        return tableMetaData.getTableName();
    }

    /**
     * @return The before image, or null.
     */
    public List<String> getBefore() {
        return before;
    }

    /**
     * @return The after image, or null.
     */
    public List<String> getAfter() {
        return after;
    }

    /**
     * @return The operation's position.
     */
    public GGTranID getTranID() {
        return tranID;
    }

    /**
     * @return The position of the next operation of the transaction, or null for the last.
     */
    public GGTranID getNextOpTranID() {
        return nextOpTranID;
    }

    /**
     * @param nextOpTranID The position of the next operation of the transaction.
     */
    public void setNextOpTranID(GGTranID nextOpTranID) {
        this.nextOpTranID = nextOpTranID;
    }

    /**
     * @return The operation's time in milliseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return The operation's position as a number.
     */
    public long getPosition() {
        return position;
    }
}
