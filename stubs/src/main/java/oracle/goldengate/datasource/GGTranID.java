/*
 * Stand-in for the replication host's data source API (see README): only what the handler uses.
 */
package oracle.goldengate.datasource;

/**
 * Stand-in position of an operation in the trail; the stand-in runner names the input line.
 */
public class GGTranID {
    private final String id;

    /**
     * @param id The position's name.
     */
    public GGTranID(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
