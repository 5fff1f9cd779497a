/*
 * Holds the four template name mappers that the File Writer Handler builds from its configuration,
 * along with the table name they are applied for. init fills the mappers from
 * FileWriterConfiguration, and each mapper getter returns null until init has run.
 */
package oracle.goldengate.handler.filewriter;

import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.datasource.meta.TableName;

/**
 * This class holds the parameters of the File Writer Handler.
 *
 */
public class FileWriterNonTransientParameters {
    private TemplateNameMapper fileNameMapper = null;
    private TemplateNameMapper pathMapper = null;
    private TemplateNameMapper fileRenameMapper = null;
    private TemplateNameMapper movePathMapper = null;
    /**
     * Set apart from init, so it can be changed per table while the mappers stay the same.
     */
    private TableName tableName;

    public void init(FileWriterConfiguration config) {
        this.pathMapper = config.instantiatePathMapping();
        this.fileNameMapper = config.instantiateFileNameMapping();
        this.fileRenameMapper = config.instantiateFileRenameMapping();
        this.movePathMapper = config.instantiateMovePathMapping();
    }

    public TemplateNameMapper getFileNameMapper() {
        return this.fileNameMapper;
    }

    public TemplateNameMapper getPathMapper() {
        return this.pathMapper;
    }

    public TemplateNameMapper getMovePathMapper() {
        return this.movePathMapper;
    }

    public TemplateNameMapper getFileRenameMapper() {
        return this.fileRenameMapper;
    }

    public void setTableName(TableName tn) {
        this.tableName = tn;
    }

    public TableName getTableName() {
        return this.tableName;
    }

    /**
     * setTableName must have been called first. While tableName is null, this dereference throws
     * NullPointerException.
     */
    public String getOriginalTableName() {
        return this.tableName.getOriginalName();
    }
}
