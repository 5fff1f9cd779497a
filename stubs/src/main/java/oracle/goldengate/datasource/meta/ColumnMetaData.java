/*
 * Stand-in for the replication host's metadata API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource.meta;

import java.io.Serializable;
import java.util.Objects;

/**
 * Stand-in: one column of a table, equal by value.
 */
public class ColumnMetaData implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String columnName;
    private final int columnIndex;
    private final boolean keyCol;
    private final DsType dataType;

    /**
     * @param columnName The column's name.
     * @param columnIndex The column's place in the row, from 0.
     * @param keyCol Whether the column is part of the key.
     * @param dataType The column's type.
     */
    public ColumnMetaData(String columnName, int columnIndex, boolean keyCol, DsType dataType) {
        this.columnName = columnName;
        this.columnIndex = columnIndex;
        this.keyCol = keyCol;
        this.dataType = dataType;
    }

    /**
     * @return The column's name.
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * @return The column's place in the row, from 0.
     */
    public int getColumnIndex() {
        return columnIndex;
    }

    /**
     * @return Whether the column is part of the key.
     */
    public boolean isKeyCol() {
        return keyCol;
    }

    /**
     * @return The column's type.
     */
    public DsType getDataType() {
        return dataType;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ColumnMetaData)) {
            return false;
        }
        ColumnMetaData column = (ColumnMetaData) other;
        return column.columnName.equals(columnName) && column.columnIndex == columnIndex
                && column.keyCol == keyCol && column.dataType.equals(dataType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnName, columnIndex, keyCol, dataType);
    }
}
