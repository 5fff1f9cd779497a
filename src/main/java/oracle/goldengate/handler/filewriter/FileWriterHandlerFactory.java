package oracle.goldengate.handler.filewriter;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.HandlerFactory;

/**
 * Factory class used by the Oracle GoldenGate Application
 * adapters framework.
 *
 */
public class FileWriterHandlerFactory extends HandlerFactory {

    /**
     * This gets called by the Adapter framework.
     */
    public DataSourceListener instantiateHandler() {
        // Each call returns a new handler with its own configuration, so handler instances share
        // no settings.
        return new FileWriterHandler();
    }
}
