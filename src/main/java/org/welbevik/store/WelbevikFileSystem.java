/*
 * Abstract base for the store's file access. Subclasses supply the storage operations: opening
 * bitmap (BM) streams, reading and writing mapping files, listing by tag id, and copying, renaming
 * and deleting. This class holds the Configuration and data root that those operations share.
 * newInstance reads the configured filesystem kind and builds an HDFSFileSystem or a
 * LocalFileSystem. Static helpers compose the on-disk layout as plain strings: root, then tag host
 * group, then checkpoint or tag zone, then partition or timestamped mapping file.
 */
package org.welbevik.store;

import com.google.common.collect.ArrayListMultimap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

public abstract class WelbevikFileSystem {
    private static final Log LOG = LogFactory.getLog(WelbevikFileSystem.class);

    protected final Configuration conf;
    protected String root;

    /**
     * A null Configuration is rejected here with an IOException instead of failing later on first
     * use. When welbevik.data.root is unset, root falls back to /welbevik.
     */
    public WelbevikFileSystem(Configuration conf) throws IOException {
        if (conf == null) {
            throw new IOException("Configuration was not provided for construct WelbevikFileSystem");
        }

        this.conf = conf;
        this.root = this.conf.get("welbevik.data.root", "/welbevik");
    }

    public static FileSystemType getFileSystemType(Configuration configuration) throws IOException {
        // The setting must match an enum constant name exactly, case included, so only "HDFS" or
        // "LOCAL" are accepted, and an absent key means HDFS. Any other text, for example "hdfs",
        // makes valueOf throw IllegalArgumentException, which is turned into null and then into a
        // logged IOException below.
        String fileSystem = configuration.get("welbevik.tagzone.filesystem", FileSystemType.HDFS.name());
        FileSystemType fsType;
        try {
            fsType = FileSystemType.valueOf(fileSystem);
        } catch (IllegalArgumentException e) {
            fsType = null;
        }
        if (fsType == null) {
            String msg = "Unknown FileSystem " + fileSystem;
            LOG.error(msg);
            throw new IOException(msg);
        }
        return fsType;
    }

    public static WelbevikFileSystem newInstance(Configuration configuration) throws IOException {
        FileSystemType fsType = getFileSystemType(configuration);
        // Only HDFS maps to the HDFS subclass; the other constant of the two-member enum, LOCAL,
        // falls through to LocalFileSystem.
        if (FileSystemType.HDFS == fsType) {
            return new HDFSFileSystem(configuration);
        } else {
            return new LocalFileSystem(configuration);
        }
    }

    /**
     * Returns null rather than a path when the subclass reports no checkpoint. Otherwise the
     * result is root, then tagHostGroup, then the checkpoint name, joined with Hadoop Path.
     */
    public Path findoutLatestCheckPointPath(String tagHostGroup) throws IOException {
        String latestCheckPoint = findoutLatestCheckPoint(tagHostGroup);
        if (latestCheckPoint == null) {
            return null;
        }

        return new Path(new Path(root, tagHostGroup), latestCheckPoint);
    }

    public Path getRootPath() {
        return new Path(root);
    }

    public boolean isValidBitmapFile(String file) throws IOException {
        // The && short-circuits, so isEmptyFile is only asked about a file already known to exist;
        // a missing file yields false without that second call.
        return isFileExisted(file) && !isEmptyFile(file);
    }

    /**
     * Find out the latest Checkpoint name under taghostgroup
     *
     * @param tagHostGroup
     * @return latest Checkpoint name, null if no checkpoint
     * @throws java.io.IOException
     */
    public abstract String findoutLatestCheckPoint(String tagHostGroup) throws IOException;

    /**
     * Open a BM file for read.
     *
     * @param bmPath
     */
    public abstract DataInputStream getBMFileInput(String bmPath) throws IOException;

    public abstract DataOutputStream getBMFileOutput(String bmPath) throws IOException;

    public abstract boolean isFileExisted(String path) throws IOException;

    public abstract boolean rename(String src, String dst) throws IOException;

    public abstract void cp(String src, String dst) throws IOException;

    public abstract void delete(String path) throws IOException;

    public abstract void mkdirs(String path, FsPermission fsPermission) throws IOException;

    public abstract boolean isDirExisted(String path) throws IOException;

    public abstract boolean isEmptyFile(String path) throws IOException;

    public abstract DataInputStream readMappingFile(String tagHostGroup, String tagZone) throws IOException;

    /**
     * list the bitmap files by tag id
     * key   tag id
     * value bitmap files to the tag key
     *
     * @param path check point path
     */
    public abstract ArrayListMultimap<Integer, BMFileStatus> listFilesByTagId(String path);

    public abstract List<String> listFilesPathByTagId(String path, int tagId);

    public abstract List<String> listIncBMFiles(String partitionPath) throws IOException;

    public abstract String getTmpDirName();

    public abstract String writeMappingFile(String tagHostGroup, String tagZone, String[] partitions) throws IOException;

    public String getRoot() {
        return root;
    }

    /**
     * A separator is added only when root lacks a trailing one. With a Unix separator, "/welbevik"
     * and "/welbevik/" with group "g1" both give "/welbevik/g1".
     */
    public static String getTagHostGroupDir(String root, String tagHostGroup) {
        if (root.endsWith(File.separator)) {
            return root + tagHostGroup;
        } else {
            return root + File.separator + tagHostGroup;
        }
    }

    /**
     * Always inserts one separator with no trailing-separator check, so "/welbevik/g1" and "cp1"
     * give "/welbevik/g1/cp1"; getPartitionDir below works the same way.
     */
    public static String getCheckpointDir(String tagHostGroupDir, String checkPointName) {
        return tagHostGroupDir + File.separator + checkPointName;
    }

    public static String getPartitionDir(String checkPointDir, String partitionName) {
        return checkPointDir + File.separator + partitionName;
    }

    public static String getTagZoneDir(String root, String tagHostGroup, String tagZone) {
        if (root.endsWith(File.separator)) {
            return root + tagHostGroup + File.separator + tagZone;
        } else {
            return root + File.separator + tagHostGroup + File.separator + tagZone;
        }
    }

    /**
     * The mapping file is a dot-prefixed name inside the tag zone directory, with the timestamp as
     * suffix. Root "/welbevik", group "g1", zone "z1" and timestamp 42 give
     * "/welbevik/g1/z1/.mapping.42".
     */
    public static String getMappingFile(String root, String tagHostGroup, String tagZone, long timestamp) {
        if (root.endsWith(File.separator)) {
            return root + tagHostGroup + File.separator + tagZone + File.separator + ".mapping" + "." + timestamp;
        } else {
            return root + File.separator + tagHostGroup + File.separator + tagZone + File.separator + ".mapping" + "." + timestamp;
        }
    }

    /**
     * Same path as getMappingFile with ".tmp" appended, e.g. "/welbevik/g1/z1/.mapping.42.tmp", so
     * a temporary copy sits beside the final file in the same directory.
     */
    public static String getTmpMappingFile(String root, String tagHostGroup, String tagZone, long timestamp) {
        String mappingFile = getMappingFile(root, tagHostGroup, tagZone, timestamp);
        return mappingFile + ".tmp";
    }

    public enum FileSystemType {
        HDFS,
        LOCAL
    }

    ;
}
