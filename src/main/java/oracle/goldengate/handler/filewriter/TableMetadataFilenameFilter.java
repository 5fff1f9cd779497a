package oracle.goldengate.handler.filewriter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A FilenameFilter that returns all files that should be table metadata files for the File Writer Handler
 */
public class TableMetadataFilenameFilter implements FilenameFilter {
    public TableMetadataFilenameFilter(){
    }

    @Override
    public boolean accept(File file, String name) {
        boolean accept = false;
        // The suffix match is case-sensitive and only the name is checked, so "T.3.tmd" passes
        // while "T.3.TMD" does not.
        if(name.endsWith(".tmd")){
            accept = true;
        }
        return accept;
    }
}
