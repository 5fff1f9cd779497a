/*
 * Stand-in for the replication host's mapping API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource.mapping;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Stand-in: turns a template with ${keyword}s into a path or file name.
 */
public class TemplateNameMapper {
    /**
     * The last timestamp given out, so that two names made in the same millisecond differ.
     */
    private static final AtomicLong lastTimestamp = new AtomicLong();
    private String template;

    /**
     * @param template The template.
     */
    public void parseTemplate(String template) {
        this.template = template;
    }

    /**
     * Replaces the table, group, timestamp and count keywords; other text is kept.
     *
     * @param tx The transaction (not read by the stand-in).
     * @param op The operation (not read by the stand-in).
     * @param tableName The table's name.
     * @param newFile Whether a new file is being named (not read by the stand-in).
     * @param counts The file's operation counts, or null for none.
     * @return The mapped text.
     */
    public String performMapping(DsTransaction tx, DsOperation op, TableName tableName, boolean newFile,
            OperationCountInfo counts) {
        OperationCountInfo c = counts != null ? counts : new OperationCountInfo();
        String groupName = System.getProperty("GROUPNAME", "");
        long now = System.currentTimeMillis();
        long timestamp = lastTimestamp.updateAndGet(last -> Math.max(now, last + 1));
        return template.replace("${fullyQualifiedTableName}", tableName.getOriginalName())
                .replace("${schemaName}", tableName.getSchemaName())
                .replace("${tableName}", tableName.getShortName())
                .replace("${groupName}", groupName)
                .replace("${currentTimestamp}", new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS").format(new Date(timestamp)))
                .replace("${operationCount}", c.getOperationCountStr())
                .replace("${insertCount}", c.getInsertCountStr())
                .replace("${updateCount}", c.getUpdateCountStr())
                .replace("${deleteCount}", c.getDeleteCountStr())
                .replace("${truncateCount}", c.getTruncateCountStr());
    }

    /**
     * @param sb Where the template is appended.
     */
    public void logState(StringBuilder sb) {
        sb.append(template);
    }
}
