/*
 * Stand-in for the replication host's data source API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource;

/**
 * Stand-in: the kind of database object a DDL operation names.
 */
public enum ObjectType {
    TABLE
}
