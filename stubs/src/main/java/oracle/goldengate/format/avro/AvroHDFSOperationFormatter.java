/*
 * Stand-in for the replication host's Avro operation formatter (see README).
 */
package oracle.goldengate.format.avro;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.format.NgObjectFormattedData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.NgFormattedData;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

/**
 * Stand-in: one Avro record an operation, with fields table, op_type, op_ts, pos, before and
 * after, each image a nullable record of the columns.
 */
public class AvroHDFSOperationFormatter extends AvroHDFSRowFormatter {

    @Override
    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData data) {
        Schema schema = schemas.computeIfAbsent(tMeta, this::buildSchema);
        Schema image = schema.getField("before").schema().getTypes().get(1);
        GenericRecord rec = header(schema, opCode(op), op);
        rec.put("before", op.getBefore() == null ? null : putColumns(new GenericData.Record(image), tMeta, op.getBefore()));
        rec.put("after", op.getAfter() == null ? null : putColumns(new GenericData.Record(image), tMeta, op.getAfter()));
        ((NgObjectFormattedData) data).add(rec, schema);
    }

    @Override
    protected Schema buildSchema(TableMetaData tMeta) {
        Schema image = columns(SchemaBuilder.record(tMeta.getTableName().getShortName() + "_image").fields(), tMeta)
                .endRecord();
        return header(tMeta.getTableName()).name("before").type().optional().type(image)
                .name("after").type().optional().type(image).endRecord();
    }
}
