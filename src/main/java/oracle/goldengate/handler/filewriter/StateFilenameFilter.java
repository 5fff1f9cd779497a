package oracle.goldengate.handler.filewriter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A FilenameFilter that returns all files that should be state files for the File Writer Handler
 */
public class StateFilenameFilter implements FilenameFilter {
    public StateFilenameFilter(){
    }

    @Override
    public boolean accept(File file, String name) {
        boolean accept = false;
        // The suffix match is case-sensitive and only the name is checked, so "x.state" passes
        // while "x.STATE" does not.
        if(name.endsWith(".state")){
            accept = true;
        }
        return accept;
    }
}
