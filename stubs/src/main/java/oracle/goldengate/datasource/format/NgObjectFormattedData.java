/*
 * Stand-in for the replication host's formatter API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource.format;

import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.format.NgFormattedData;

/**
 * Stand-in: the records a formatter made of one operation, as objects with their schemas.
 */
public class NgObjectFormattedData extends NgFormattedData {
    private final List<Object> objects = new ArrayList<>();
    private final List<Object> schemas = new ArrayList<>();

    /**
     * @param object A record.
     * @param schema Its schema.
     */
    public void add(Object object, Object schema) {
        objects.add(object);
        schemas.add(schema);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /**
     * @param i The record's index.
     * @return The record.
     */
    public Object getObjects(int i) {
        return objects.get(i);
    }

    /**
     * @param i The record's index.
     * @return Its schema.
     */
    public Object getSchemas(int i) {
        return schemas.get(i);
    }
}
