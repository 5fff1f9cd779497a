/*
 * Stand-in for the replication host's formatter API (see README): the base of the stand-in
 * formatters, each of which computes its records from the operation's own values.
 */
package oracle.goldengate.format;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.TableMetaData;

/**
 * Stand-in: formats an operation into records.
 */
public abstract class NgFormatter {
    /**
     * @return An empty holder of the records this formatter makes.
     */
    public abstract NgFormattedData createNgFormattedData();

    /**
     * @param tx The operation's transaction.
     * @param op The operation.
     * @param tMeta The table's metadata.
     * @param data Where the records are added.
     */
    public abstract void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData data);

    /**
     * @param op An operation.
     * @param tMeta Its table's metadata.
     * @return Whether the operation is an update that changes a key column's value.
     */
    protected static boolean isKeyChange(DsOperation op, TableMetaData tMeta) {
        return op.getOperationType().isUpdate() && tMeta.getKeyColumns().stream().anyMatch(column ->
                !Objects.equals(op.getBefore().get(column.getColumnIndex()), op.getAfter().get(column.getColumnIndex())));
    }

    /**
     * @param op An operation.
     * @return I, U, D or T.
     */
    protected static String opCode(DsOperation op) {
        return op.getOperationType().name().substring(3, 4);
    }

    /**
     * @param op An operation.
     * @return The image a row record shows: the before image for a delete, else the after image.
     */
    protected static List<String> rowImage(DsOperation op) {
        return op.getOperationType().isDelete() ? op.getBefore() : op.getAfter();
    }

    /**
     * @param op An operation.
     * @return Its time as ISO-8601 text.
     */
    protected static String timestamp(DsOperation op) {
        return Instant.ofEpochMilli(op.getTimestamp()).toString();
    }
}
