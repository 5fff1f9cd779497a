/*
 * Static file helpers for creating directories, listing them, building paths, and deleting, moving
 * and copying files. The delete, move, copy and directory helpers log failures and return false
 * instead of throwing, so callers must check the returned boolean.
 */
package oracle.goldengate.handler.filewriter;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FWFileUtils {

    private static final Logger logger = LoggerFactory.getLogger(FWFileUtils.class);

    /**
     * The result reflects only whether an exception was thrown; the boolean returned by mkdirs is
     * not consulted.
     */
    public static boolean createDirectory(String directory) {
        boolean success = true;
        try {
            File dir = new File(directory);

            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            logger.error("Failed to create directory [" + directory + "].", e);
            success = false;
        }
        return (success);
    }

    /**
     * Returns null when the path is missing or is not a directory, and also when listFiles itself
     * returns null. The array is sorted only when a comparator is given.
     */
    public static File[] getFilesInDirectory(String directory, FilenameFilter filter, Comparator<File> comparator) {
        File[] fileArray = null;
        File dir = new File(directory);
        if (dir.exists() && dir.isDirectory()) {
            if (filter == null) {
                fileArray = dir.listFiles();
            } else {
                fileArray = dir.listFiles(filter);
            }
        }
        if ((fileArray != null) && (comparator != null)) {
            Arrays.sort(fileArray, comparator);
        }
        return fileArray;
    }

    /**
     * Adds a separator only when needed, and appends the suffix as given with no dot added.
     * Examples: on a "/" system, "out" plus "a.txt" plus ".tmp" gives "out/a.txt.tmp". On a "\"
     * system, "C:\data" gives "C:\data\a.txt", and "dir/" is left as is, giving "dir/a.txt".
     */
    public static String buildPath(String path, String fileName, String suffix) {
        StringBuilder sb = new StringBuilder();
        String separator = File.separator;
        if (path.endsWith(separator)) {
            // Path ends with separator so just add filename
            sb.append(path);
            sb.append(fileName);
        } else if (separator.equals("/")) {
            // Path does not end with separator and the
            // separator is unix style
            sb.append(path);
            sb.append(separator);
            sb.append(fileName);
        } else if (path.endsWith("/")) {
            // Path ends with unix separator but OS separator
            // is not unix.  Build using unix separator.
            sb.append(path);
            sb.append(fileName);
        } else {
            // All other cases
            sb.append(path);
            sb.append(separator);
            sb.append(fileName);
        }
        if (suffix != null && !suffix.isEmpty()) {
            sb.append(suffix);
        }
        return sb.toString();
    }

    /**
     * Always uses "/" whatever the platform separator; for example, "bucket/dir" plus "f" gives
     * "bucket/dir/f".
     */
    public static String buildUnixPath(String path, String fileName, String suffix) {
        StringBuilder sb = new StringBuilder();
        String separator = "/";
        if (path.endsWith(separator)) {
            // Path ends with separator so just add filename
            sb.append(path);
            sb.append(fileName);
        } else {
            // Path does not end with separator and the
            // separator is unix style
            sb.append(path);
            sb.append(separator);
            sb.append(fileName);
        }

        if (suffix != null && !suffix.isEmpty()) {
            sb.append(suffix);
        }
        return sb.toString();
    }


    public static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        return deleteFile(file);
    }

    /**
     * Returns true without deleting anything when the file is missing or is a directory.
     */
    public static boolean deleteFile(File file) {
        boolean success = true;
        try {

            if (file.exists() && file.isFile()) {
                Files.delete(file.toPath());
            }
        } catch (Exception e) {
            logger.error("Delete of file [" + file.getName() + "] failed.", e);
            success = false;
        }
        return success;
    }

    public static boolean moveFile(String oldName, String newName) {
        File source = new File(oldName);
        File target = new File(newName);
        return moveFile(source, target);
    }

    /**
     * REPLACE_EXISTING overwrites any existing target instead of failing.
     */
    public static boolean moveFile(File source, File dest) {
        boolean success = true;
        try {
            Files.move(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            logger.error("Move of file from [" + source.getName() + "] to [" + dest.getName() + "]. failed.", e);
            success = false;
        }
        return success;
    }

    public static boolean copyFile(String src, String dest) {
        File source = new File(src);
        File target = new File(dest);
        return copyFile(source, target);
    }

    public static boolean copyFile(File src, File dest) {
        boolean success = true;
        try {
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // The exception itself is not passed to the logger, so only the file names are
            // recorded.
            logger.error("Failed to copy file from [" + src.getName() + "] to [" + dest.getName() + "].");
            success = false;
        }
        return success;
    }

    /**
     * True only for an existing path that is not a directory.
     */
    public static boolean fileExists(File file) {
        return (file.exists() && !file.isDirectory());
    }
}
