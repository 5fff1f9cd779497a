/*
 * Stand-in for the replication host's delimited text formatter (see README).
 */
package oracle.goldengate.format;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.TableMetaData;

/**
 * Stand-in: one line a record: op type, table, op timestamp, position, then the column values,
 * separated by ";"; a null value is written as NULL.
 */
public class DelimitedTextFormatter extends NgFormatter {
    private static final String DELIMITER = ";";

    @Override
    public NgFormattedData createNgFormattedData() {
        return new NgFormattedData();
    }

    @Override
    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData data) {
        if (isKeyChange(op, tMeta)) {
            data.add(line("D", op, op.getBefore()));
            data.add(line("I", op, op.getAfter()));
        } else {
            data.add(line(opCode(op), op, rowImage(op)));
        }
    }

    private static byte[] line(String code, DsOperation op, List<String> values) {
        List<String> fields = new ArrayList<>(List.of(code, op.getTableName().getOriginalName(), timestamp(op),
                Long.toString(op.getPosition())));
        if (values != null) {
            values.forEach(value -> fields.add(value == null ? "NULL" : value));
        }
        return (String.join(DELIMITER, fields) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
    }
}
