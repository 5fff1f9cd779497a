/*
 * Stand-in for the replication host's data source API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource;

import java.util.List;
import java.util.stream.Collectors;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.TableMetaData;

/**
 * Stand-in: joins the key columns' values with a delimiter.
 */
public class OGGPrimaryKeyImpl implements OGGPrimaryKey {
    private final String delimiter;

    /**
     * @param delimiter What stands between two key values.
     */
    public OGGPrimaryKeyImpl(String delimiter) {
        this.delimiter = delimiter;
    }

    @Override
    public String getKey(TableMetaData tableMeta, Op op, boolean before) {
        List<String> values = before ? op.getOperation().getBefore() : op.getOperation().getAfter();
        return tableMeta.getKeyColumns().stream().map(column -> String.valueOf(values.get(column.getColumnIndex())))
                .collect(Collectors.joining(delimiter));
    }
}
