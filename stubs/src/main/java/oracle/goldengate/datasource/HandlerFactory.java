/*
 * Stand-in for the replication host's data source API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource;

/**
 * Stand-in: the class named by gg.handler.NAME.type, which gives the host its handler.
 */
public abstract class HandlerFactory {
    /**
     * @return A new handler.
     */
    public abstract DataSourceListener instantiateHandler();
}
