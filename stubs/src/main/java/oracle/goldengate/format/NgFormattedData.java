/*
 * Stand-in for the replication host's formatter API (see README): only what the handler uses.
 */
package oracle.goldengate.format;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: the records a formatter made of one operation, as bytes.
 */
public class NgFormattedData {
    private final List<byte[]> records = new ArrayList<>();

    /**
     * @param record A record.
     */
    public void add(byte[] record) {
        records.add(record);
    }

    /**
     * @return The number of records.
     */
    public int size() {
        return records.size();
    }

    /**
     * @param i The record's index.
     * @return The record.
     */
    public byte[] getBytes(int i) {
        return records.get(i);
    }
}
