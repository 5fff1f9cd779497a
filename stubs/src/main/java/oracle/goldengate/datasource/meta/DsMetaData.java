/*
 * Stand-in for the replication host's metadata API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource.meta;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in: the current metadata of every table the host has seen.
 */
public class DsMetaData {
    private final Map<TableName, TableMetaData> tables = new ConcurrentHashMap<>();

    /**
     * @param tableName The table's name.
     * @return Its current metadata, or null when the table is unknown.
     */
    public TableMetaData getTableMetaData(TableName tableName) {
        return tables.get(tableName);
    }

    /**
     * Adds a table's metadata, replacing what it had.
     *
     * @param tableMetaData The table's metadata.
     */
    public void setTableMetaData(TableMetaData tableMetaData) {
        tables.put(tableMetaData.getTableName(), tableMetaData);
    }
}
