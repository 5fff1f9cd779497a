/*
 * Stand-in for the replication host's adapter API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource.adapt;

import java.util.Iterator;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * Stand-in: a transaction whose operations are iterated as {@link Op}s.
 */
public class Tx implements Iterable<Op> {
    private final DsTransaction transaction;
    private final DsConfiguration config;

    /**
     * @param transaction The transaction.
     * @param metaData The metadata of every table (each operation carries its own).
     * @param config The host's properties.
     */
    public Tx(DsTransaction transaction, DsMetaData metaData, DsConfiguration config) {
        this.transaction = transaction;
        this.config = config;
    }

    /**
     * @return The transaction.
     */
    public DsTransaction getTransaction() {
        return transaction;
    }

    /**
     * @return The position of the transaction's last operation.
     */
    public GGTranID getTranID() {
        return transaction.getTranID();
    }

    @Override
    public Iterator<Op> iterator() {
        return transaction.getOperations().stream()
                .map(operation -> new Op(operation, operation.getTableMetaData(), config)).iterator();
    }
}
