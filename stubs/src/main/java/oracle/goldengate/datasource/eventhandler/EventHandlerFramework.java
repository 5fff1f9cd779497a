/*
 * Stand-in for the replication host's event handler framework (see README): it checks that each
 * named event handler has a type and logs what each would be handed; it loads no event handler.
 */
package oracle.goldengate.datasource.eventhandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.mapping.OperationCountInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in: runs the configured event handlers on each data file before it is finalized.
 */
public class EventHandlerFramework {
    private static final Logger logger = LoggerFactory.getLogger(EventHandlerFramework.class);
    private final List<String> handlers = new ArrayList<>();

    /**
     * @param conf The host's properties.
     * @param names Comma-separated event handler names, each with gg.eventhandler.NAME.type set.
     * @return OK, or ABEND when a name has no type.
     */
    public Status init(DsConfiguration conf, String names) {
        Status status = Status.OK;
        for (String name : names.trim().split("\\s*,\\s*")) {
            String type = conf.getProperty("gg.eventhandler." + name + ".type");
            if (type == null || type.trim().isEmpty()) {
                logger.error("The event handler [" + name + "] has no [gg.eventhandler." + name + ".type] property.");
                status = Status.ABEND;
            } else {
                handlers.add(name + " (" + type.trim() + ")");
            }
        }
        return status;
    }

    /**
     * @param eventState What the event handlers are told of the data file.
     * @return OK.
     */
    public Status executeHandlers(EventState eventState) {
        Status status = Status.OK;
        Properties p = eventState.getProperties();
        OperationCountInfo c = eventState.getOperationCountInfo();
        for (String handler : handlers) {
            logger.info("Event handler [" + handler + "] data file [" + p.getProperty("fw.datafiledir") + "/"
                    + p.getProperty("fw.datafilename") + "] operations [" + c.getOperationCount() + "] inserts ["
                    + c.getInsertCount() + "] updates [" + c.getUpdateCount() + "] deletes [" + c.getDeleteCount()
                    + "] truncates [" + c.getTruncateCount() + "] metadata version ["
                    + p.getProperty("fw.table.metadata.version") + "] metadata changed [" + eventState.isMetadataChange() + "].");
        }
        return status;
    }

    /**
     * Ends the event handlers.
     */
    public void destroy() {
        logger.info("Event handlers " + handlers + " ended.");
        handlers.clear();
    }
}
