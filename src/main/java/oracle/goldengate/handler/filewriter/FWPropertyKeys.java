/*
 * Holds property key strings as constants. The fw.* keys name the fields of a file writer's state:
 * its UUID, table, data file name and directory, offset, first and last write times, operation
 * counts by type, active flag, format, suffix, location, table metadata version and truncated
 * flag. The remaining keys name settings for the S3, OCI Classic and OCI object-store
 * destinations, plus an event handler success key. Nothing here reads or writes any value; the
 * class only fixes the key spellings.
 */
package oracle.goldengate.handler.filewriter;

public class FWPropertyKeys {

    public static final String FW_UUID = "fw.uuid";
    public static final String FW_TABLE_NAME = "fw.tablename";
    public static final String FW_DATA_FILE_NAME = "fw.datafilename";
    public static final String FW_DATA_FILE_DIR = "fw.datafiledir";
    public static final String FW_OFFSET = "fw.offset";
    public static final String FW_FIRST_WRITE = "fw.firstwrite";
    /**
     * Each first and last write key has a companion key ending in ".ms".
     */
    public static final String FW_FIRST_WRITE_MS = "fw.firstwrite.ms";
    public static final String FW_LAST_WRITE = "fw.lastwrite";
    public static final String FW_LAST_WRITE_MS = "fw.lastwrite.ms";
    public static final String FW_CNT_OPERATIONS = "fw.cntoperations";
    public static final String FW_CNT_INSERTS = "fw.cntinserts";
    public static final String FW_CNT_UPDATES = "fw.cntupdates";
    public static final String FW_CNT_DELETES = "fw.cntdeletes";
    public static final String FW_CNT_TRUNCATES = "fw.cnttruncates";
    public static final String FW_ACTIVE = "fw.active";
    public static final String FW_FORMAT = "fw.format";
    public static final String FW_SUFFIX = "fw.suffix";
    public static final String FW_LOCATION = "fw.location";
    public static final String FW_TABLE_METADATA_VERSION = "fw.table.metadata.version";

    /**
     * Keys for object-store destinations, grouped by service.
     */
    public static final String S3_BUCKET = "s3.bucket";
    public static final String AWS_REGION = "aws.region";

    public static final String EH_SUCCESS = "eh.success";

    public static final String OCI_CLASSIC_CONTAINER = "ociclassic.container";

    public static final String OCI_BUCKET = "oci.bucket";
    public static final String OCI_REGION = "oci.region";
    public static final String OCI_BUCKET_NAMESPACE = "oci.bucket.namespace";
    public static final String OCI_OBJECT_PREFIX_SEPARATOR = "oci.object.prefix.separator";

    public static final String FW_TRUNCATED = "fw.truncated";

}
