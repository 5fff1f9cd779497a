/*
 * Stand-in for the replication host's data source API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.TableMetaData;

/**
 * Stand-in: makes a text key of a row from its key columns.
 */
public interface OGGPrimaryKey {
    /**
     * @param tableMeta The table's metadata.
     * @param op The operation.
     * @param before Whether to take the before image rather than the after image.
     * @return The key.
     */
    String getKey(TableMetaData tableMeta, Op op, boolean before);
}
