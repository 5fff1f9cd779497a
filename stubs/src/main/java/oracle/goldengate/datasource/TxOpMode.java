/*
 * Stand-in for the replication host's data source API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource;

/**
 * Stand-in: whether a handler writes each operation as it arrives (op) or at commit (tx).
 */
public enum TxOpMode {
    op, tx
}
