/*
 * Stand-in for the replication host's data source API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource;

/**
 * Stand-in holder of the status that every host callback answers.
 */
public interface GGDataSource {
    /**
     * OK: processed; ABEND: the host stops; CHKPT: processed and the target checkpoint is set.
     */
    enum Status {
        OK, ABEND, CHKPT
    }
}
