/*
 * Operation kinds passed with each write; the manager forces a roll on FW_TRUNCATE when
 * roll-on-truncate is configured.
 */
package oracle.goldengate.handler.filewriter;

public enum FWOpType {
    FW_INSERT,
    FW_UPDATE,
    FW_DELETE,
    FW_TRUNCATE,
    FW_UNKNOWN;
}
