/*
 * Stand-in for the replication host's metadata API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource.meta;

import java.io.Serializable;

/**
 * Stand-in: a column's data type; the stand-in knows text and binary columns.
 */
public class DsType implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The kind of value a column holds.
     */
    public enum GGSubType {
        GG_SUBTYPE_STRING, GG_SUBTYPE_BINARY
    }

    private final GGSubType subType;

    /**
     * @param subType The kind of value.
     */
    public DsType(GGSubType subType) {
        this.subType = subType;
    }

    /**
     * @return The kind of value.
     */
    public GGSubType getGGDataSubType() {
        return subType;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DsType && ((DsType) other).subType == subType;
    }

    @Override
    public int hashCode() {
        return subType.hashCode();
    }
}
