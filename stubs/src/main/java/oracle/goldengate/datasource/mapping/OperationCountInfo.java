/*
 * Stand-in for the replication host's mapping API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource.mapping;

/**
 * Stand-in: the operation counts of one data file; every typed increment also counts one
 * operation.
 */
public class OperationCountInfo {
    private long operationCount;
    private long insertCount;
    private long updateCount;
    private long deleteCount;
    private long truncateCount;

    /** Counts one insert. */
    public void incrementInserts() {
        insertCount++;
        operationCount++;
    }

    /** Counts one update. */
    public void incrementUpdates() {
        updateCount++;
        operationCount++;
    }

    /** Counts one delete. */
    public void incrementDeletes() {
        deleteCount++;
        operationCount++;
    }

    /** Counts one truncate. */
    public void incrementTruncates() {
        truncateCount++;
        operationCount++;
    }

    /** @return The operations counted. */
    public long getOperationCount() {
        return operationCount;
    }

    /** @return The inserts counted. */
    public long getInsertCount() {
        return insertCount;
    }

    /** @return The updates counted. */
    public long getUpdateCount() {
        return updateCount;
    }

    /** @return The deletes counted. */
    public long getDeleteCount() {
        return deleteCount;
    }

    /** @return The truncates counted. */
    public long getTruncateCount() {
        return truncateCount;
    }

    /** @return The operations counted, as text. */
    public String getOperationCountStr() {
        return Long.toString(operationCount);
    }

    /** @return The inserts counted, as text. */
    public String getInsertCountStr() {
        return Long.toString(insertCount);
    }

    /** @return The updates counted, as text. */
    public String getUpdateCountStr() {
        return Long.toString(updateCount);
    }

    /** @return The deletes counted, as text. */
    public String getDeleteCountStr() {
        return Long.toString(deleteCount);
    }

    /** @return The truncates counted, as text. */
    public String getTruncateCountStr() {
        return Long.toString(truncateCount);
    }

    /** @param count The operations counted. */
    public void setOperationCount(long count) {
        operationCount = count;
    }

    /** @param count The inserts counted. */
    public void setInsertCount(long count) {
        insertCount = count;
    }

    /** @param count The updates counted. */
    public void setUpdateCount(long count) {
        updateCount = count;
    }

    /** @param count The deletes counted. */
    public void setDeleteCount(long count) {
        deleteCount = count;
    }

    /** @param count The truncates counted. */
    public void setTruncateCount(long count) {
        truncateCount = count;
    }
}
