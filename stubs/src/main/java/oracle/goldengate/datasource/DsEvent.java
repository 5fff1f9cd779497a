/*
 * Stand-in for the replication host's data source API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource;

/**
 * Stand-in event passed with each host callback.
 */
public class DsEvent {
    private final Object eventSource;

    /**
     * @param eventSource What the event is about, such as the changed table metadata.
     */
    public DsEvent(Object eventSource) {
        this.eventSource = eventSource;
    }

    /**
     * @return What the event is about.
     */
    public Object getEventSource() {
        return eventSource;
    }
}
