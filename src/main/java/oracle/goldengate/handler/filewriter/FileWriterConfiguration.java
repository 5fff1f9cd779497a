package oracle.goldengate.handler.filewriter;

import java.io.Serializable;

import oracle.goldengate.datasource.format.NgUtil;
import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.apache.avro.file.CodecFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class hold the file writer configuration.
 *
 */
public class FileWriterConfiguration implements Serializable {
    /**
     * Logs under the FileWriterHandler logger name, not under this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(FileWriterHandler.class);

    /**
     * One gigabyte (1024 * 1024 * 1024), the default that parseMaxFileSize also falls back to.
     */
    private long maxFileSize = defaultFileSize;
    private static final long defaultFileSize = 1073741824L;
    /**
     * -1 is also what parseTimePeriodMilli returns when no number is given, so an unset interval
     * and one without a leading number look the same.
     */
    private long fileRollInterval = -1;
    private long inactivityRollInterval = -1;
    /**
     * Zero or less, including this default, makes FileFinalizeManager.waitForCompletion wait
     * without a limit.
     */
    private long maxShutdownWaitPeriod = -1;
    private String fileNameTemplate = "${fullyQualifiedTableName}_${groupName}_${currentTimestamp}.txt";
    private String fileRenameTemplate = null;
    private String pathTemplate = null;
    private String movePathTemplate = null;
    private String stateFileDirectory = null;
    private String stateFileDirectoryPlusGroup = null;
    private boolean rollOnShutdown = false;
    private FWFinalizeAction postFileRollAction = FWFinalizeAction.ACTION_NONE;
    private String fileWriteActiveSuffix = null;
    private String format = "delimitedtext";
    private boolean partitionByTable = true;
    private String eventHandlerName = null;
    private String rollAtTime = null;
    private String bomString = null;
    private byte[] bom = null;
    private boolean createControlFile = false;
    private String controlFileDir = "."; // location of the control file
    private String controlFileDelimiter = System.lineSeparator(); // delimiter to be used on each line of the file
    private boolean createOwnerFile = false;
    private int bufferSize = 1024;
    private boolean invokeSync = true;
    /**
     * transient, so a deserialized configuration has a null codec, and getAvroCodecString then
     * throws NullPointerException.
     */
    private transient CodecFactory avroCodec = CodecFactory.nullCodec();
    private int maxInlineLobSize = 4000;
    private boolean handleLargeLob = false;
    private boolean rollOnTruncate = true; // This variable controls whether truncate should roll the handler.
    private boolean deferAvroFlush = false;

    /**
     * Method to set the maximum outbound file size.
     *
     * @param size The maximum outbound file size.
     */
    public void setMaxFileSize(String size) {
        // A null size throws NullPointerException from trim in parseMaxFileSize.
        parseMaxFileSize(size);
    }

    /**
     * Method to return the maximum outbound file size.
     *
     * @return The maximum outbound file size.
     */
    public long getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Method to set the file roll interval time period.  Once a file
     * has been open for the specified time period it will be rolled.
     *
     * @param interval The file roll interval.
     */
    public void setFileRollInterval(String interval) {
        fileRollInterval = parseTimePeriodMilli(interval);
    }

    /**
     * Method to return the file roll interval period in milliseconds.
     *
     * @return The file roll interval period in milliseconds.
     */
    public long getFileRollInterval() {
        return fileRollInterval;
    }

    /**
     * Method to set the inactivity roll interval time period.  Once a file
     * has been inactive for the specified time period it will be rolled.
     *
     * @param interval The inactivity roll interval.
     */
    public void setInactivityRollInterval(String interval) {
        inactivityRollInterval = parseTimePeriodMilli(interval);
    }

    /**
     * Method to return the inactivity roll interval period time period
     * in milliseconds.
     *
     * @return The inactivity roll interval period.
     */
    public long getInactivityRollInterval() {
        return inactivityRollInterval;
    }

    /**
     * Method to set the file name template for the finalized outbound
     * file.
     *
     * @param fnmt The file name mapping template.
     */
    public void setFileNameMappingTemplate(String fnmt) {
        fileNameTemplate = fnmt;
    }

    /**
     * Method to return the outbound file name template.
     *
     * @return The outbound file name template.
     */
    public String getFileNameMappingTemplate() {
        return fileNameTemplate;
    }

    /**
     * Method to instantiate a template object that will generate the outbound file name.
     *
     * @return A template object that will generate the outbound file name.
     */
    public TemplateNameMapper instantiateFileNameMapping() {
        // A missing template fails with ConfigException when the mapper is built.
        if (fileNameTemplate == null || fileNameTemplate.isEmpty() == true) {
            String err = "The file name mapping template is null or empty.  Please configure the fileNameMappingTemplate configuration property and restart.";
            logger.error(err);
            throw new ConfigException(err);
        }

        TemplateNameMapper fileNameMapper = new TemplateNameMapper();
        fileNameMapper.parseTemplate(fileNameTemplate);
        return fileNameMapper;
    }

    /**
     * Method to set the file rename template for the finalize outbound
     * file.
     *
     * @param fnmt The file rename mapping template.
     */
    public void setFileRenameMappingTemplate(String fnmt) {
        fileRenameTemplate = fnmt;
    }

    /**
     * Method to return the outbound file rename template.
     *
     * @return The outbound file rename template.
     */
    public String getFileRenameMappingTemplate() {
        return fileRenameTemplate;
    }

    /**
     * Method to set the path move template for the finalize outbound
     * file.
     *
     * @param mpmt The path move mapping template.
     */
    public void setMovePathMappingTemplate(String mpmt) {
        movePathTemplate = mpmt;
    }

    /**
     * Method to return the outbound file path move template.
     *
     * @return The outbound file path move template.
     */
    public String getMovePathMappingTemplate() {
        return movePathTemplate;
    }

    /**
     * Method to instantiate a template object that will generate the outbound file rename.
     *
     * @return A template object that will generate the outbound file rename, or null if renaming is not configured.
     */
    public TemplateNameMapper instantiateFileRenameMapping() {
        // The rename template is required only for the two rename actions. For any other action,
        // null is returned whatever the template holds.
        if (getFinalizeAction() != FWFinalizeAction.ACTION_RENAME && getFinalizeAction() != FWFinalizeAction.ACTION_MOVE_RENAME) {
            return null;
        } else if (fileRenameTemplate == null || fileRenameTemplate.isEmpty() == true) {
            String err = "The file rename mapping template is null or empty.  Please disable file renaming or configure the fileRenameMappingTemplate configuration property and restart.";
            logger.error(err);
            throw new ConfigException(err);
        }

        TemplateNameMapper fileRenameMapper = new TemplateNameMapper();
        fileRenameMapper.parseTemplate(fileRenameTemplate);
        return fileRenameMapper;
    }

    /**
     * Method to instantiate a template object that will generate the outbound file move path.
     *
     * @return A template object that will generate the outbound file move path, or null if moving is not configured.
     */
    public TemplateNameMapper instantiateMovePathMapping() {
        // The move template is required only for the two move actions. For any other action, null
        // is returned whatever the template holds.
        if (getFinalizeAction() != FWFinalizeAction.ACTION_MOVE && getFinalizeAction() != FWFinalizeAction.ACTION_MOVE_RENAME) {
            return null;
        } else if (movePathTemplate == null || movePathTemplate.isEmpty() == true) {
            String err = "The move path mapping template is null or empty.  Please disable file move or configure the movePathMappingTemplate configuration property and restart.";
            logger.error(err);
            throw new ConfigException(err);
        }

        TemplateNameMapper movePathMapper = new TemplateNameMapper();
        movePathMapper.parseTemplate(movePathTemplate);
        return movePathMapper;
    }

    /**
     * Method to set the path template for the outbound
     * file.
     *
     * @param pmt The path mapping template.
     */
    public void setPathMappingTemplate(String pmt) {
        pathTemplate = pmt;
    }

    /**
     * Method to return the outbound path template.
     *
     * @return The outbound path template.
     */
    public String getPathMappingTemplate() {
        return pathTemplate;
    }

    /**
     * Method to instantiate a template object that will generate the outbound path.
     *
     * @return A template object that will generate the outbound path.
     */
    public TemplateNameMapper instantiatePathMapping() {
        if (pathTemplate == null || pathTemplate.isEmpty() == true) {
            String err = "The path mapping template is null or empty.  Please configure the pathMappingTemplate configuration property and restart.";
            logger.error(err);
            throw new ConfigException(err);
        }

        TemplateNameMapper pathMapper = new TemplateNameMapper();
        pathMapper.parseTemplate(pathTemplate);
        return pathMapper;
    }

    /**
     * Method to set the state file directory.
     *
     * @param sfd The state file directory.
     */
    public void setStateFileDirectory(String sfd) {
        stateFileDirectory = sfd;
    }

    /**
     * Method to return the state file directory.
     *
     * @return The state file directory.
     */
    public String getStateFileDirectory() {
        // Built once on first use, which includes creating the directory. A later
        // setStateFileDirectory does not change the cached value.
        if (stateFileDirectoryPlusGroup == null) {
            buildStateFileDirectory();
        }
        return stateFileDirectoryPlusGroup;
    }

    /**
     * Method to set the roll on shutdown configuration property.
     *
     * @param ros The flag to roll on shutdown.
     */
    public void setRollOnShutdown(boolean ros) {
        rollOnShutdown = ros;
    }

    /**
     * Method to return the value if the file will be rolled on shutdown.
     *
     * @return The roll on shutdown value.
     */
    public boolean getRollOnShutdown() {
        return rollOnShutdown;
    }

    /**
     * Method to set the action to take on a finalized file.
     *
     * @param action The post file roll action.
     */
    public void setFinalizeAction(String action) {
        // An unrecognized value throws ConfigException. ACTION_NONE remains in effect only if this
        // setter is never called.
        if (FWFinalizeAction.ACTION_NONE.compareAction(action) == true) {
            postFileRollAction = FWFinalizeAction.ACTION_NONE;
        } else if (FWFinalizeAction.ACTION_DELETE.compareAction(action) == true) {
            postFileRollAction = FWFinalizeAction.ACTION_DELETE;
        } else if (FWFinalizeAction.ACTION_MOVE.compareAction(action) == true) {
            postFileRollAction = FWFinalizeAction.ACTION_MOVE;
        } else if (FWFinalizeAction.ACTION_RENAME.compareAction(action) == true) {
            postFileRollAction = FWFinalizeAction.ACTION_RENAME;
        } else if (FWFinalizeAction.ACTION_MOVE_RENAME.compareAction(action) == true) {
            postFileRollAction = FWFinalizeAction.ACTION_MOVE_RENAME;
        } else {
            String err = "The post file roll action of [" + action + "] is not valid.  Modify the configuration and restart.";
            logger.error(err);
            throw new ConfigException(err);
        }
    }

    /**
     * Method to return the configured finalize action.
     *
     * @return The finalize action.
     */
    public FWFinalizeAction getFinalizeAction() {
        return postFileRollAction;
    }

    /**
     * Method to parse the string max file size.  A suffix of g, m or k
     * (any case) scales the value by gigabytes, megabytes or kilobytes.
     *
     * @param str The parameter string value.
     */
    @SuppressWarnings("boxing")
    private void parseMaxFileSize(String str) {
        str = str.trim();

        // If the string is empty or not found return the default.
        if (str.isEmpty() == true) {
            maxFileSize = defaultFileSize;
            return;
        }

        // Search for the first non-digit or decimal character.
        int i = 0;
        // The number must start at the first character. Digits and dots are taken up to the first
        // other character, so for "512MB" numStr is "512".
        while ((i < str.length()) && (Character.isDigit(str.charAt(i)) || str.charAt(i) == '.')) {
            i++;
        }

        String numStr = str.substring(0, i);
        // A string with no leading number, such as "g", gives the default size rather than an
        // error.
        if (numStr.isEmpty() == true) {
            maxFileSize = defaultFileSize;
            return;
        }

        // More than one dot, as in "1.2.3g", makes parseDouble throw NumberFormatException.
        double sizeDbl = Double.parseDouble(numStr);
        // The unit letter is searched for anywhere in the string, in the order g, then m, then k.
        // Examples: "512m" gives 536870912, "1.5g" gives 1610612736, and "100" gives 100 bytes.
        if (str.indexOf('g') > -1 || str.indexOf('G') > -1) {
            maxFileSize = (long) (sizeDbl * 1024 * 1024 * 1024);
        } else if (str.indexOf('m') > -1 || str.indexOf('M') > -1) {
            maxFileSize = (long) (sizeDbl * 1024 * 1024);
        } else if (str.indexOf('k') > -1 || str.indexOf('K') > -1) {
            maxFileSize = (long) (sizeDbl * 1024);
        } else {
            // The casts truncate fractions. For example, "0.3k" gives 307 from 307.2.
            maxFileSize = (long) sizeDbl;
        }
    }

    /**
     * Method to set the file write active suffix to the active file name. This is configurable
     * to ensure that file names for files that are actively being written do not match a pattern
     * intended to identify finalized files.  A value of null or empty-string disables
     * this feature so that the extension is not appended to the file name.
     *
     * @param suffix The file write active suffix.
     */
    public void setFileWriteActiveSuffix(String suffix) {
        // Empty is normalized to null so that users of the suffix only need to test for null.
        if (suffix != null && suffix.isEmpty() == true) {
            suffix = null;
        }
        fileWriteActiveSuffix = suffix;
    }

    /**
     * Method to return the file write active suffix.
     *
     * @return The file write active suffix.
     */
    public String getFileWriteActiveSuffix() {
        return fileWriteActiveSuffix;
    }

    /**
     * Method to set the outbound format.
     *
     * @param f The outbound format.
     */
    public void setFormat(String f) {
        format = f;
    }

    /**
     * Method to get the outbound format.
     *
     * @return The outbound format.
     */
    public String getFormat() {
        return format;
    }

    /**
     * Method to turn a time period string into milliseconds.  The
     * leading number is scaled by the suffix: ms (milliseconds),
     * h (hours), m (minutes) or s (seconds); without a known suffix
     * the number is taken as milliseconds.
     *
     * @param str The input time period from a configuration
     *            parameter.
     * @return The time period in milliseconds, or -1 if no number is given.
     */
    @SuppressWarnings("boxing")
    private long parseTimePeriodMilli(String str) {
        long millis = -1;
        // Null throws NullPointerException here. Unlike parseMaxFileSize, the string is not
        // trimmed, so a leading space leaves no number and returns -1.
        if (str.isEmpty() == true) {
            return millis;
        }

        // Search for the first non-digit or decimal character.
        int i = 0;
        while ((i < str.length()) && (Character.isDigit(str.charAt(i)) || str.charAt(i) == '.')) {
            i++;
        }

        String numStr = str.substring(0, i);
        if (numStr.isEmpty() == true) {
            return millis;
        }

        double sizeDbl = Double.parseDouble(numStr);
        // ms must be tested before m and s, since it contains both letters. h is tested before m,
        // so any string holding an h is read as hours. Examples: "500ms" gives 500, "2h" gives
        // 7200000, "1.5m" gives 90000, "30s" gives 30000, and "250" gives 250.
        if (str.indexOf("ms") > -1 || str.indexOf("MS") > -1) {
            millis = (long) sizeDbl;
        } else if (str.indexOf('h') > -1 || str.indexOf('H') > -1) {
            millis = (long) (sizeDbl * 60 * 60 * 1000);
        } else if (str.indexOf('m') > -1 || str.indexOf('M') > -1) {
            millis = (long) (sizeDbl * 60 * 1000);
        } else if (str.indexOf('s') > -1 || str.indexOf('S') > -1) {
            millis = (long) (sizeDbl * 1000);
        } else {
            // No known suffix, the value is taken as milliseconds.
            millis = (long) sizeDbl;
        }
        return millis;
    }

    /**
     * Method to build out the state file directory.
     */
    private void buildStateFileDirectory() {
        if (stateFileDirectory == null || stateFileDirectory.isEmpty() == true) {
            String err = "The state file directory is null or empty.  Please configure the stateFileDirectory configuration property and restart.";
            logger.error(err);
            throw new ConfigException(err);
        } else {
            // Append the group name to the state file directory if available.
            String groupName = System.getProperty("GROUPNAME");
            if (groupName != null && groupName.isEmpty() == false) {
                stateFileDirectoryPlusGroup = FWFileUtils.buildPath(stateFileDirectory, groupName, null);
            } else {
                stateFileDirectoryPlusGroup = stateFileDirectory;
            }
            // Failing to create the directory throws GGException, not ConfigException.
            if (FWFileUtils.createDirectory(stateFileDirectoryPlusGroup) == false) {
                String err = "Failed to create the state file directory [" + stateFileDirectoryPlusGroup + "].";
                logger.error(err);
                throw new GGException(err);
            }
        }
    }

    /**
     * Method to set the partition by table configuration property.
     *
     * @param pbt The partition by table flag.
     */
    public void setPartitionByTable(boolean pbt) {
        partitionByTable = pbt;
    }

    /**
     * Method to return the value if partition by table occurs.
     *
     * @return The partition by table flag.
     */
    public boolean getPartitionByTable() {
        return partitionByTable;
    }

    /**
     * Method to set the event handler name.
     *
     * @param eventHandler The event handler name to propagate the properties.
     */
    public void setEventHandler(String eventHandler) {
        eventHandlerName = eventHandler;
    }

    /**
     * Method to return the assigned name of the event handler to propagate.
     *
     * @return The assigned event handler propagate name.
     */
    public String getEventHandler() {
        return eventHandlerName;
    }

    /**
     * Method to set the maximum shutdown wait period.
     * This is how long you should wait for pending event handling to
     * complete before proceeding with the process shutdown.
     *
     * @param interval The max shutdown wait period.
     */
    public void setMaxShutdownWaitPeriod(String interval) {
        maxShutdownWaitPeriod = parseTimePeriodMilli(interval);
    }

    /**
     * Method to return max shutdown wait period in milliseconds.
     *
     * @return The max shutdown wait period in milliseconds.
     */
    public long getMaxShutdownWaitPeriod() {
        return maxShutdownWaitPeriod;
    }

    /**
     * Getter to retrieve the time configuration for data files roll configuration.
     *
     * @return The data file roll configuration time.
     */
    public String getAtTime() {
        return rollAtTime;
    }

    /**
     * Setter to report the time configuration for data files roll configuration.
     *
     * @param atTime The data files roll configuration time.
     */
    public void setAtTime(String atTime) {
        this.rollAtTime = atTime;
    }

    /**
     * Getter to retrieve the byte array for the byte order mark character.
     *
     * @return The byte order mark character as a byte array.
     */
    public byte[] getBom() {
        return bom;
    }

    /**
     * Getter to retrieve the raw byte order mark string.
     *
     * @return The byte order mark string.
     */
    public String getBomString() {
        return bomString;
    }

    /**
     * Setter to report the byte order mark string.  The string is parsed as
     * pairs of hex digits into the byte order mark bytes.
     *
     * @param bs The byte order mark string that represents the Unicode byte order character.
     */
    public void setBom(String bs) {
        bomString = bs;  // Save the BOM as a string so it can be returned as a string.
        // Null or empty updates bomString but leaves bom as it was.
        if (bs != null && bs.length() > 0) {
            // Each pair of hex digits gives one byte, so "0A1B" gives {0x0A, 0x1B}. An odd length
            // drops the last character, and a non-hex pair throws NumberFormatException.
            int numbytes = (bs.length() / 2);
            bom = new byte[numbytes];
            String hexStr;
            for (int i = 0; i < numbytes; i++) {
                hexStr = bs.substring(i * 2, (i * 2) + 2);
                bom[i] = (byte) Integer.parseInt(hexStr, 16);
            }
        }
    }

    /**
     * Method to set if the control file should be created
     *
     * @param create boolean value indicating whether the file should be created
     */
    public void setCreateControlFile(boolean create) {
        createControlFile = create;
    }

    /**
     * Retrieve if the control file should be created
     *
     * @return boolean value for control file creation
     */
    public boolean getCreateControlFile() {
        return createControlFile;
    }

    /**
     * Method to set the directory where the control file will reside
     *
     * @param dir location of the control file
     */
    public void setControlFileDir(String dir) {
        this.controlFileDir = dir;
    }

    /**
     * Method to retrieve the directory where the control file will reside
     *
     * @return control file location
     */
    public String getControlFileDir() {
        return controlFileDir;
    }

    /**
     * Setter to report the delimiter to be used on each line of the control file
     *
     * @param delimiter The control file delimiter string.
     */
    public void setControlFileDelimiter(String delimiter) {
        controlFileDelimiter = NgUtil.unwrapCData(delimiter);
    }

    /**
     * Getter to retrieve the delimiter to be used on each line of the control file
     *
     * @return The control file delimiter.
     */
    public String getControlFileDelimiter() {
        return controlFileDelimiter;
    }

    /**
     * Method to set if the owner file should be created
     *
     * @param create boolean value indicating whether the file should be created
     */
    public void setCreateOwnerFile(boolean create) {
        createOwnerFile = create;
    }

    /**
     * Retrieve if the owner file should be created
     *
     * @return boolean value for owner file creation
     */
    public boolean getCreateOwnerFile() {
        return createOwnerFile;
    }

    /**
     * Control the size of the buffer to be used for the
     * reading and writing from and to data files.
     *
     * @param size The buffer size.
     */
    public void setBufferSize(int size) {
        bufferSize = size;
    }

    /**
     * Get the buffer size to be used for the reading and writing
     * from and to data files.
     *
     * @return The buffer size.
     */
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Method for invoking synchronous flush with every operation.
     *
     * @param sync Boolean value indicating whether the set is synchronous or not
     */
    public void setSync(boolean sync) {
        invokeSync = sync;
    }

    /**
     * Return the synchronous setting.
     *
     * @return The synchronous setting.
     */
    public boolean getSync() {
        return invokeSync;
    }

    /**
     * Method to set the Avro compression codec.
     *
     * @param codec The compression codec.
     */
    public void setAvroCodec(String codec) {
        // Avro throws for an unrecognized codec name, and the previous codec is kept.
        avroCodec = CodecFactory.fromString(codec);
    }

    /**
     * Method to return the compression codec.
     *
     * @return The compression codec.
     */
    public CodecFactory getAvroCodec() {
        return avroCodec;
    }

    /**
     * Method to return the compression codec as a string.
     *
     * @return The compression codec string.
     */
    public String getAvroCodecString() {
        return avroCodec.toString();
    }

    /**
     * Method to set the maximum size of lob that will be treated as inline.
     *
     * @param size Max size of a lob to be inline.
     */
    public void setMaxInlineLobSize(int size) {
        maxInlineLobSize = size;
    }

    /**
     * Method to return the max size of lobs that will be treated as inline.
     *
     * @return Max inline lob size.
     */
    public int getMaxInlineLobSize() {
        return maxInlineLobSize;
    }

    /**
     * Method to set the handle of larger lobs as configured.  Enabling this feature will allow the
     * writing of lobs above max inline lob size.
     *
     * @param val Flag indicating if large lobs will be handled.
     */
    public void setHandleLargeLob(boolean val) {
        handleLargeLob = val;
    }

    /**
     * Method to get the flag value indicating inserting larger lobs as configured.
     *
     * @return Flag indicating if larger lobs will be inserted as configured.
     */
    public boolean handleLargeLob() {
        return handleLargeLob;
    }

    /**
     * Method to set whether a truncate rolls the handler.
     *
     * @param rot boolean to indicate whether to roll on truncate
     */
    public void setRollOnTruncate(boolean rot) {
        rollOnTruncate = rot;
    }

    /**
     * Method to retrieve the setting on whether to roll the handler on truncate
     *
     * @return The specified configuration value.
     */
    public boolean getRollOnTruncate() {
        return rollOnTruncate;
    }

    /**
     * Indicates whether to defer the Avro flush.
     *
     * @param defer Flag to defer the Avro flush.
     */
    public void setDeferAvroFlush(boolean defer) {
        deferAvroFlush = defer;
    }

    /**
     * Returns the deferAvroFlush configuration.
     *
     * @return The configuration value.
     */
    public boolean getDeferAvroFlush() {
        return deferAvroFlush;
    }
}
