/*
 * Writes raw byte arrays to a buffered file stream and tracks, in a FileWriterState, the byte
 * offset, last write time and operation counts. A writer starts either through initState, which
 * creates a new file and writes an optional BOM, or through restoreState, which reopens an active
 * file. flush pushes buffered bytes, optionally syncs them to disk, and saves the state only when
 * something changed since the last flush.
 */
package oracle.goldengate.handler.filewriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BytesFileWriter extends AbstractFileWriter {
    private static final Logger logger = LoggerFactory.getLogger(BytesFileWriter.class);

    private OutputStream outputStream;
    /**
     * Kept so flush can force the written bytes to disk when sync is configured.
     */
    private FileDescriptor fileDescriptor;

    @Override
    public GGDataSource.Status restoreState(FileWriterState fws) {
        GGDataSource.Status status = GGDataSource.Status.OK;

        fileWriterState = fws;
        try {
            // Ensure that the data file exists
            File activeDataFile = fws.getActiveDataFile();
            if (!FWFileUtils.fileExists(activeDataFile)) {
                throw new GGException("The data file [" + activeDataFile.getPath() + "] does not exist and therefore cannot be restored.");
            }

            // Truncate the file length to the last known offset
            if (fws.isActive()) {
                long offset = fws.getOffset();
                FileOutputStream fos = new FileOutputStream(activeDataFile, true);
                FileChannel fc = fos.getChannel();
                // Bytes written after the last saved offset are cut off, so the file length
                // matches the recorded offset before new appends.
                fc.truncate(offset);
                fileDescriptor = fos.getFD();
                outputStream = new BufferedOutputStream(fos, config.getBufferSize());
            }
        } catch (Exception e) {
            logger.error("Failed to restore state for UUID [" + fws.getUUID().toString() + "] table name [" + fws.getTableName().getOriginalName() + "] data file name [" + fws.getDataFileName() + "]", e);
            status = GGDataSource.Status.ABEND;
        }

        return status;
    }

    @Override
    public GGDataSource.Status initState() {
        GGDataSource.Status status = GGDataSource.Status.OK;
        String origTableName = null;

        try {
            TableName tableName = params.getTableName();
            origTableName = tableName.getOriginalName();

            // map the directory where the file is output.
            String filePath = params.getPathMapper().performMapping(null, null, tableName, true, null);

            // build the data file name and map with the file name mapper.
            String fileName = params.getFileNameMapper().performMapping(null, null, tableName, true, null);

            // create the data file directory if it does not exist, and if it cannot
            // be created, return an exception.
            if (!FWFileUtils.createDirectory(filePath)) {
                String err = "Failed to create data directory [" + filePath + "].";
                logger.error(err);
                throw new GGException(err);
            }

            fileWriterState = new FileWriterState(config.getSync());
            fileWriterState.newState(
                    config.getStateFileDirectory(),
                    tableName,
                    filePath,
                    fileName,
                    config.getFileWriteActiveSuffix(),
                    "bytes");

            // open the data file io stream.
            File activeDataFile = fileWriterState.getActiveDataFile();
            FileOutputStream fos = new FileOutputStream(activeDataFile);
            fileDescriptor = fos.getFD();
            outputStream = new BufferedOutputStream(fos, config.getBufferSize());
            if (config.getBom() != null){
                outputStream.write(config.getBom());
                // The BOM counts toward the offset; for example, a 3-byte BOM starts the file at
                // offset 3, so a later restore truncates to a length that keeps it.
                fileWriterState.incrementOffset(config.getBom().length);
            }
        } catch (Exception e) {
            logger.error("An exception occurred opening the data file [" + (fileWriterState != null ? fileWriterState.getDataFileName() : null) + "] for table [" + origTableName + "].", e);
            status = GGDataSource.Status.ABEND;
        }

        return status;
    }

    @Override
    public GGDataSource.Status close() {
        GGDataSource.Status status = GGDataSource.Status.OK;

        try {
            // close the output stream
            outputStream.close();
        } catch (Exception e) {
            logger.error("An exception occurred closing the data file [" + fileWriterState.getDataFileName() + "] for table [" + params.getTableName().getOriginalName() + "].", e);
            status = GGDataSource.Status.ABEND;
        }

        return status;
    }

    public GGDataSource.Status write(byte[] data, FWOpType fwOpType) {
        GGDataSource.Status status = GGDataSource.Status.OK;
        try {
            outputStream.write(data);
            // The offset counts bytes handed to the buffer even if they are not yet on disk; the
            // dirty flag makes the next flush save them together with the state.
            fileWriterState.incrementOffset(data.length);
            fileWriterState.setWriteTime(System.currentTimeMillis());
            dirty = true;
            incrementOpCount(fwOpType);
        } catch (Exception e) {
            logger.error("An exception occurred writing to the data file [" + fileWriterState.getDataFileName() + "] for table [" + params.getTableName().getOriginalName() + "].", e);
            status = GGDataSource.Status.ABEND;
        }
        return status;
    }

    // Track the table version in the state; a changed version marks the state
    // dirty so it is written on the next flush.
    public void setTableMetadataVersion(long tableMetadataVersion) {
        if (fileWriterState != null && fileWriterState.getTableMetadataVersion() != tableMetadataVersion) {
            fileWriterState.setTableMetadataVersion(tableMetadataVersion);
            dirty = true;
        }
    }

    @Override
    public GGDataSource.Status flush() {
        GGDataSource.Status status = GGDataSource.Status.OK;

        try {
            if (dirty) {
                // Flush the data file
                outputStream.flush();

                // If file sync is configured, then sync it to disk
                if (config.getSync()) {
                    fileDescriptor.sync();
                }

                // Update the state file
                status = fileWriterState.flushState();
                dirty = false;
            }
        } catch (Exception e) {
            logger.error("An exception occurred flushing to the data file [" + fileWriterState.getDataFileName() + "] for table [" + params.getTableName().getOriginalName() + "].", e);
            status = GGDataSource.Status.ABEND;
        }

        return status;
    }
}
