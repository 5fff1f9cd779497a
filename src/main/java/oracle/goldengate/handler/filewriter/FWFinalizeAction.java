/*
 * Lists the finalize actions, each tied to a configuration word; compareAction matches that word
 * ignoring case, so "Move-Rename" selects ACTION_MOVE_RENAME.
 */
package oracle.goldengate.handler.filewriter;

import java.io.Serializable;

public enum FWFinalizeAction implements Serializable {
    ACTION_NONE("none"),
    ACTION_DELETE("delete"),
    ACTION_MOVE("move"),
    ACTION_RENAME("rename"),
    ACTION_MOVE_RENAME("move-rename");

    private final String action;

    FWFinalizeAction(String action) {
        this.action = action;
    }

    public boolean compareAction(String action) {
        return this.action.equalsIgnoreCase(action);
    }
}
