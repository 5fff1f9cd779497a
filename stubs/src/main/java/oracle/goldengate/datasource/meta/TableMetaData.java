/*
 * Stand-in for the replication host's metadata API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource.meta;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Stand-in: a table's name and columns, equal by value.
 */
public class TableMetaData implements Serializable {
    private static final long serialVersionUID = 1L;
    private final TableName tableName;
    private final List<ColumnMetaData> columns;

    /**
     * @param tableName The table's name.
     * @param columns The columns in row order.
     */
    public TableMetaData(TableName tableName, List<ColumnMetaData> columns) {
        this.tableName = tableName;
        this.columns = columns;
    }

    /**
     * @return The table's name.
     */
    public TableName getTableName() {
        return tableName;
    }

    /**
     * @return The columns in row order.
     */
    public List<ColumnMetaData> getColumnMetaData() {
        return columns;
    }

    /**
     * @return The key columns in row order.
     */
    public List<ColumnMetaData> getKeyColumns() {
        return columns.stream().filter(ColumnMetaData::isKeyCol).collect(Collectors.toList());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TableMetaData && ((TableMetaData) other).tableName.equals(tableName)
                && ((TableMetaData) other).columns.equals(columns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, columns);
    }
}
