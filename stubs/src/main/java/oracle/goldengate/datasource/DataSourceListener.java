/*
 * Stand-in for the replication host's data source API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * Stand-in: the callbacks through which the host hands data to a handler.
 */
public interface DataSourceListener {
    /**
     * Called once, after the property setters.
     *
     * @param conf The host's properties.
     * @param metaData The metadata of every table, filled as tables arrive.
     */
    void init(DsConfiguration conf, DsMetaData metaData);

    /**
     * @param e The event, whose source is the new table metadata.
     * @param meta The metadata of every table.
     * @return The status.
     */
    Status metaDataChanged(DsEvent e, DsMetaData meta);

    /**
     * @param e The event.
     * @param transaction The transaction the operation belongs to.
     * @param operation The operation.
     * @return The status.
     */
    Status operationAdded(DsEvent e, DsTransaction transaction, DsOperation operation);

    /**
     * @param e The event.
     * @param transaction The committed transaction.
     * @return The status.
     */
    Status transactionCommit(DsEvent e, DsTransaction transaction);

    /**
     * The final flush at shutdown.
     *
     * @param e The event.
     * @return The status.
     */
    Status flush(DsEvent e);

    /**
     * Called once at shutdown, after the final flush.
     */
    void destroy();
}
