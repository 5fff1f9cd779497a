/*
 * Manages two runtime files named after the GROUPNAME system property. One is an append-mode
 * control file in the configured directory; each call to appendToControlFile writes a file name
 * plus the configured delimiter to it and flushes. The other is an empty owner file in the working
 * directory. init refuses to start if an owner file is already there, which stops a second process
 * from running on top of the first, and close deletes it again. Call setFileWriterConfiguration
 * before init, and call init before appendToControlFile, which uses the stream opened there.
 */
package oracle.goldengate.handler.filewriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control file and owner file logic.
 */
public class FWRuntimeFiles {

    private static final Logger logger = LoggerFactory.getLogger(FWRuntimeFiles.class);
    private FileWriterConfiguration config;

    /**
     * Stays null unless the control file is enabled and init opened it.
     */
    private BufferedOutputStream bos = null;
    private String controlFileName;
    private String ownerFileName;

    public FWRuntimeFiles() {
    }

    public void setFileWriterConfiguration(FileWriterConfiguration fwc) {
        config = fwc;
    }

    public void init() {

        // A missing property becomes an empty name, which gives ".control" and ".owner".
        String groupName = System.getProperty("GROUPNAME");
        if (groupName == null) {
            groupName = "";
        }

        if (config.getCreateControlFile()) {
            String directory = config.getControlFileDir();
            FWFileUtils.createDirectory(directory);
            controlFileName = FWFileUtils.buildPath(directory, groupName + ".control", null);
            try {
                // Append mode keeps the entries written before a restart.
                FileOutputStream fos = new FileOutputStream(controlFileName, true);
                bos = new BufferedOutputStream(fos);
            } catch (Exception e) {

                logger.error("The File Writer Handler failed to open the control file [" + controlFileName + "].", e);
                throw new GGException("The File Writer Handler failed to open the control file [" + controlFileName + "].", e);
            }
        }

        if (config.getCreateOwnerFile()) {
            // Relative to the working directory, not to the control file directory.
            ownerFileName = "./" + groupName + ".owner";
            try {
                File ownerFile = new File(ownerFileName);
                // Check to see if owner file exists
                if (FWFileUtils.fileExists(ownerFile)) {
                    // Abend,  second replicat started on top of another.
                    logger.error("The File Writer Handler found a preexisting owner file [" + ownerFileName + "].");
                    // Thrown inside the try block, so the catch below wraps it again with the
                    // "failed to open" message.
                    throw new GGException("The File Writer Handler found a preexisting owner file [" + ownerFileName + "].");
                } else {
                    // Create owner file
                    FileOutputStream fos = new FileOutputStream(ownerFileName);
                    // Created empty: its existence is the only marker checked.
                    fos.close();
                }
            } catch (Exception e) {
                logger.error("The File Writer Handler failed to open the owner file [" + ownerFileName + "].", e);
                throw new GGException("The File Writer Handler failed to open the owner file [" + ownerFileName + "].", e);
            }
        }
    }

    public synchronized GGDataSource.Status appendToControlFile(String fileName) {
        GGDataSource.Status status = GGDataSource.Status.OK;
        if (config.getCreateControlFile()) {
            try {
                // getBytes with no argument uses the platform default charset.
                bos.write(fileName.getBytes());
                bos.write(config.getControlFileDelimiter().getBytes());
                // Flushed after every entry, so the file holds each name as soon as the call
                // returns.
                bos.flush();
            } catch (Exception e) {
                logger.error("File Writer Handler failed to write to the control file [" + controlFileName + "].", e);
                status = GGDataSource.Status.ABEND;
            }
        }
        return status;
    }

    /**
     * Errors are logged, not thrown; the owner file is still removed when closing the control file
     * fails.
     */
    public void close() {
        if (config.getCreateControlFile() && (bos != null)) {
            try {
                bos.close();
            } catch (Exception e) {
                logger.error("File Writer Handler failed to close the control file [" + controlFileName + "].", e);
            }
        }

        if (config.getCreateOwnerFile()) {
            // If this delete fails and the owner file remains, the next init stops on the
            // preexisting-owner check.
            if (!FWFileUtils.deleteFile(ownerFileName)) {
                logger.error("File Writer Handler failed to remove the owner file [" + ownerFileName + "].");
            }
        }
    }

    public String getControlFileName() {
        return controlFileName;
    }

    public String getOwnerFileName() {
        return ownerFileName;
    }
}
