/*
 * Stand-in for the replication host's metadata API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource.meta;

import java.io.Serializable;

/**
 * Stand-in: a table's name, SCHEMA.TABLE, equal by its original name.
 */
public class TableName implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String originalName;

    /**
     * @param originalName The fully qualified name, such as SCHEMA.TABLE.
     */
    public TableName(String originalName) {
        this.originalName = originalName;
    }

    /**
     * @return The fully qualified name.
     */
    public String getOriginalName() {
        return originalName;
    }

    /**
     * @return The part before the last dot, or empty when there is none.
     */
    public String getSchemaName() {
        int dot = originalName.lastIndexOf('.');
        return dot < 0 ? "" : originalName.substring(0, dot);
    }

    /**
     * @return The part after the last dot.
     */
    public String getShortName() {
        return originalName.substring(originalName.lastIndexOf('.') + 1);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TableName && ((TableName) other).originalName.equals(originalName);
    }

    @Override
    public int hashCode() {
        return originalName.hashCode();
    }

    @Override
    public String toString() {
        return originalName;
    }
}
