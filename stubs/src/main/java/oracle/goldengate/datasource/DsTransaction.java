/*
 * Stand-in for the replication host's data source API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource;

import java.util.List;

/**
 * Stand-in: the operations of one committed transaction, in order.
 */
public class DsTransaction {
    private final List<DsOperation> operations;

    /**
     * @param operations The operations in order.
     */
    public DsTransaction(List<DsOperation> operations) {
        this.operations = operations;
    }

    /**
     * @return The operations in order.
     */
    public List<DsOperation> getOperations() {
        return operations;
    }

    /**
     * @return The position of the last operation, or null when there is none.
     */
    public GGTranID getTranID() {
        return operations.isEmpty() ? null : operations.get(operations.size() - 1).getTranID();
    }
}
