/*
 * Stand-in for the replication host (see README): it loads the handler named in a properties
 * file, sets its properties, and hands it the tables, operations and commits of an input file.
 */
package oracle.goldengate.datasource;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import oracle.goldengate.datasource.DsOperation.OpType;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.handler.NgFormattedOutputHandler;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

/**
 * Stand-in host: runs a handler over an input file, one item a line (see README).
 */
public class HostRunner {
    private final Properties properties;
    private final PrintStream out;
    private final DsMetaData metaData = new DsMetaData();
    private final List<DsOperation> pending = new ArrayList<>();
    private NgFormattedOutputHandler handler;
    private GGTranID lastTranID;

    private HostRunner(Properties properties, PrintStream out) {
        this.properties = properties;
        this.out = out;
    }

    /**
     * @param args The properties file and the input file.
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Usage: HostRunner PROPERTIES_FILE INPUT_FILE");
            System.exit(2);
        }
        System.exit(run(args[0], args[1], System.out));
    }

    /**
     * Runs the handler over the input and prints each commit's status and checkpoint, then the
     * handler's report.
     *
     * @param propertiesFile The properties file.
     * @param inputFile The input file.
     * @param out Where the statuses are printed.
     * @return 0, or 1 when the handler answered ABEND or threw.
     */
    public static int run(String propertiesFile, String inputFile, PrintStream out) {
        try (InputStream in = new FileInputStream(propertiesFile)) {
            Properties properties = new Properties();
            properties.load(in);
            return new HostRunner(properties, out).run(Files.readAllLines(Paths.get(inputFile)));
        } catch (Exception e) {
            out.println("ABEND: " + e);
            return 1;
        }
    }

    private int run(List<String> lines) throws Exception {
        start();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            Status status = Status.OK;
            switch (fields[0]) {
                case "TABLE":
                    status = table(fields);
                    break;
                case "I":
                case "U":
                case "D":
                case "T":
                    pending.add(operation(fields, i + 1));
                    break;
                case "COMMIT":
                    status = commit();
                    break;
                case "WAIT":
                    Thread.sleep(Long.parseLong(fields[1]));
                    break;
                case "ROLL":
                    handler.rollAction(new Object[] {lastTranID, Long.valueOf(fields[1])});
                    break;
                default:
                    throw new IllegalArgumentException("Line " + (i + 1) + " is not an item: [" + line + "].");
            }
            if (status == Status.ABEND) {
                out.println("Line " + (i + 1) + ": ABEND");
                return 1;
            }
        }
        Status status = handler.flush(new DsEvent(null));
        out.println("Flush: " + status);
        if (status == Status.ABEND) {
            return 1;
        }
        handler.destroy();
        out.println(handler.reportStatus());
        return 0;
    }

    /**
     * Creates the handler through its factory, calls a setter for each of its properties, then
     * init.
     */
    private void start() throws Exception {
        String name = properties.getProperty("gg.handlerlist", "").trim();
        String prefix = "gg.handler." + name + ".";
        String type = properties.getProperty(prefix + "type");
        if (type == null) {
            throw new ConfigException("The property [" + prefix + "type] is not set.");
        }
        HandlerFactory factory = (HandlerFactory) Class.forName(type.trim()).getDeclaredConstructor().newInstance();
        handler = (NgFormattedOutputHandler) factory.instantiateHandler();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix) && !key.equals(prefix + "type")) {
                setProperty(key.substring(prefix.length()), properties.getProperty(key));
            }
        }
        handler.init(new DsConfiguration(properties), metaData);
    }

    private void setProperty(String property, String value) throws Exception {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        Method method = Arrays.stream(handler.getClass().getMethods())
                .filter(m -> m.getName().equals(setter) && m.getParameterCount() == 1).findFirst()
                .orElseThrow(() -> new ConfigException("The handler has no property [" + property + "]."));
        Class<?> type = method.getParameterTypes()[0];
        Object argument = type == boolean.class ? Boolean.valueOf(value.trim())
                : type == int.class ? Integer.valueOf(value.trim()) : value;
        try {
            method.invoke(handler, argument);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    private Status table(String[] fields) {
        List<ColumnMetaData> columns = new ArrayList<>();
        for (int i = 2; i < fields.length; i++) {
            List<String> parts = Arrays.asList(fields[i].split(":"));
            columns.add(new ColumnMetaData(parts.get(0), i - 2, parts.contains("key"), new DsType(
                    parts.contains("binary") ? DsType.GGSubType.GG_SUBTYPE_BINARY : DsType.GGSubType.GG_SUBTYPE_STRING)));
        }
        TableMetaData tableMetaData = new TableMetaData(new TableName(fields[1]), columns);
        metaData.setTableMetaData(tableMetaData);
        return handler.metaDataChanged(new DsEvent(tableMetaData), metaData);
    }

    private DsOperation operation(String[] fields, int lineNumber) {
        TableMetaData tableMetaData = metaData.getTableMetaData(new TableName(fields[1]));
        if (tableMetaData == null) {
            throw new IllegalArgumentException("Line " + lineNumber + ": no TABLE line precedes table [" + fields[1] + "].");
        }
        List<String> values = new ArrayList<>();
        for (int i = 2; i < fields.length; i++) {
            values.add(fields[i].isEmpty() ? null : fields[i]);
        }
        List<String> before = null;
        List<String> after = null;
        OpType opType;
        switch (fields[0]) {
            case "I":
                opType = OpType.DO_INSERT;
                after = values;
                break;
            case "U":
                opType = OpType.DO_UPDATE;
                int split = values.indexOf(">");
                before = values.subList(0, split);
                after = values.subList(split + 1, values.size());
                break;
            case "D":
                opType = OpType.DO_DELETE;
                before = values;
                break;
            default:
                opType = OpType.DO_TRUNCATE;
        }
        return new DsOperation(opType, tableMetaData, before, after, new GGTranID("line " + lineNumber),
                System.currentTimeMillis(), lineNumber);
    }

    /**
     * Hands the operations since the last commit to the handler, then the commit.
     */
    private Status commit() {
        for (int i = 0; i + 1 < pending.size(); i++) {
            pending.get(i).setNextOpTranID(pending.get(i + 1).getTranID());
        }
        DsTransaction transaction = new DsTransaction(new ArrayList<>(pending));
        pending.clear();
        DsEvent event = new DsEvent(transaction);
        for (DsOperation operation : transaction.getOperations()) {
            if (handler.operationAdded(event, transaction, operation) == Status.ABEND) {
                return Status.ABEND;
            }
        }
        Status status = handler.transactionCommit(event, transaction);
        GGTranID checkpoint = handler.isTargetCheckpointMode() ? handler.getTargetCheckpoint() : transaction.getTranID();
        out.println("Commit: " + status + " checkpoint [" + checkpoint + "]");
        if (transaction.getTranID() != null) {
            lastTranID = transaction.getTranID();
        }
        return status;
    }
}
