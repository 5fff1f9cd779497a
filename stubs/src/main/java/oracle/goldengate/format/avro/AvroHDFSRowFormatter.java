/*
 * Stand-in for the replication host's Avro row formatter (see README).
 */
package oracle.goldengate.format.avro;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.format.NgObjectFormattedData;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.format.NgFormatter;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.SchemaBuilder.FieldAssembler;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

/**
 * Stand-in: one Avro record a row, with fields table, op_type, op_ts, pos, then one field a
 * column; every field is nullable with a default of null.
 */
public class AvroHDFSRowFormatter extends NgFormatter {
    /**
     * The schema of each table's metadata, made once.
     */
    protected final Map<TableMetaData, Schema> schemas = new ConcurrentHashMap<>();

    @Override
    public NgFormattedData createNgFormattedData() {
        return new NgObjectFormattedData();
    }

    @Override
    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData data) {
        NgObjectFormattedData records = (NgObjectFormattedData) data;
        Schema schema = schemas.computeIfAbsent(tMeta, this::buildSchema);
        if (isKeyChange(op, tMeta)) {
            records.add(putColumns(header(schema, "D", op), tMeta, op.getBefore()), schema);
            records.add(putColumns(header(schema, "I", op), tMeta, op.getAfter()), schema);
        } else {
            records.add(putColumns(header(schema, opCode(op), op), tMeta, rowImage(op)), schema);
        }
    }

    /**
     * @param tMeta A table's metadata.
     * @return The schema of its records.
     */
    protected Schema buildSchema(TableMetaData tMeta) {
        return columns(header(tMeta.getTableName()), tMeta).endRecord();
    }

    /**
     * @param tableName The table's name.
     * @return A record schema started with the table, op_type, op_ts and pos fields.
     */
    protected static FieldAssembler<Schema> header(TableName tableName) {
        return SchemaBuilder.record(tableName.getShortName()).namespace(
                tableName.getSchemaName().isEmpty() ? null : tableName.getSchemaName()).fields()
                .optionalString("table").optionalString("op_type").optionalString("op_ts").optionalString("pos");
    }

    /**
     * @param fields A record schema being built.
     * @param tMeta The table's metadata.
     * @return The record schema with a nullable string or bytes field for each column.
     */
    protected static FieldAssembler<Schema> columns(FieldAssembler<Schema> fields, TableMetaData tMeta) {
        for (ColumnMetaData column : tMeta.getColumnMetaData()) {
            fields = isBinary(column) ? fields.optionalBytes(column.getColumnName())
                    : fields.optionalString(column.getColumnName());
        }
        return fields;
    }

    /**
     * @param schema The record's schema.
     * @param code I, U, D or T.
     * @param op The operation.
     * @return A record with the table, op_type, op_ts and pos fields set.
     */
    protected static GenericRecord header(Schema schema, String code, DsOperation op) {
        GenericRecord rec = new GenericData.Record(schema);
        rec.put("table", op.getTableName().getOriginalName());
        rec.put("op_type", code);
        rec.put("op_ts", timestamp(op));
        rec.put("pos", Long.toString(op.getPosition()));
        return rec;
    }

    /**
     * @param rec A record with a field for each column.
     * @param tMeta The table's metadata.
     * @param values The column values, or null for none.
     * @return The record, with the values set (bytes for a binary column).
     */
    protected static GenericRecord putColumns(GenericRecord rec, TableMetaData tMeta, List<String> values) {
        if (values != null) {
            for (ColumnMetaData column : tMeta.getColumnMetaData()) {
                String value = values.get(column.getColumnIndex());
                rec.put(column.getColumnName(), value == null || !isBinary(column) ? value
                        : ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8)));
            }
        }
        return rec;
    }

    private static boolean isBinary(ColumnMetaData column) {
        return column.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_BINARY;
    }
}
