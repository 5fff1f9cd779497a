/*
 * Saves and loads table metadata with Java object serialization, one file per table and version in
 * the configured state directory. A single shared instance is used, and callers set the
 * configuration on it before each read or write.
 */
package oracle.goldengate.handler.filewriter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableMetadataSerDe {
    private static final Logger logger = LoggerFactory.getLogger(TableMetadataSerDe.class);
    /**
     * Eagerly created singleton; its configuration is shared by all callers, so the last call to
     * setFileWriterConfiguration applies to everyone.
     */
    private static TableMetadataSerDe instance = new TableMetadataSerDe();
    private FileWriterConfiguration config;

    private TableMetadataSerDe() {
    }

    public static TableMetadataSerDe getInstance() {
        return TableMetadataSerDe.instance;
    }

    public void setFileWriterConfiguration(FileWriterConfiguration config) {
        this.config = config;
    }

    public TableMetaData deserializeTableMetadata(TableName tableName, long tableMetadataVersion) {
        TableMetaData tableMetaData = null;
        try {
            // File name is the table's original name, a dot and the version, with a .tmd
            // extension; serializeTableMetadata builds the same name, so the two match.
            final String fileName = FWFileUtils.buildPath(config.getStateFileDirectory(), tableName.getOriginalName() + "." + tableMetadataVersion, ".tmd");
            final Path path = Paths.get(fileName);
            if (Files.exists(path)) {
                try (FileInputStream fis = new FileInputStream(fileName); ObjectInputStream ois = new ObjectInputStream(fis)) {
                    tableMetaData = (TableMetaData) ois.readObject();
                }
                logger.info("Table metadata version[{}] for table [{}] restored from the directory[{}].", tableMetadataVersion, tableName, config.getStateFileDirectory());
            } else {
                logger.debug("Table metadata version[{}] for table [{}] is not available in the directory[{}].", tableMetadataVersion, tableName, config.getStateFileDirectory());
            }
        } catch (IOException | ClassNotFoundException e) {
            // Read and class errors are logged and not rethrown, so callers get null exactly as
            // when the file is missing.
            logger.error("Unable to deserialize table metadata version[{}] for table[{}]", tableMetadataVersion, tableName, e);
        }
        return tableMetaData;
    }

    public void serializeTableMetadata(TableMetaData tableMetadata, long tableMetadataVersion) {
        // Null metadata is skipped without writing a file.
        if (tableMetadata != null) {
            try {
                final String fileName = FWFileUtils.buildPath(config.getStateFileDirectory(), tableMetadata.getTableName().getOriginalName() + "." + tableMetadataVersion, ".tmd");
                try (FileOutputStream fos = new FileOutputStream(fileName); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                    oos.writeObject(tableMetadata);
                }
                logger.debug("Serialized table metadata version[{}] for table[{}] into the directory[{}].", tableMetadataVersion, tableMetadata.getTableName(), config.getStateFileDirectory());
            } catch (IOException e) {
                // Write failures are only logged; callers get no signal that the file is missing
                // or incomplete.
                logger.error("Unable to serialize table metadata version[{}] for table[{}] into the directory[{}].", tableMetadataVersion, tableMetadata.getTableName(), config.getStateFileDirectory(), e);
            }
        }
    }
}
