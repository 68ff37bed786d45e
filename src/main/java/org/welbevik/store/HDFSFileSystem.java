/*
 * Implements the WelbevikFileSystem operations on a Hadoop FileSystem that the constructor
 * resolves once from the inherited root path and conf. Every later call builds a Path from its
 * string argument, or from that root, and passes it to this shared instance. Checkpoint lookup
 * treats numeric subdirectories of root/tagHostGroup as checkpoints and returns the greatest name.
 * The three listing methods scan one directory without recursion. They sort files by splitting
 * each name on the incremental separator: a name made only of digits is a base file, a digit
 * prefix with a ".tmp" ending is a temp file, and three numeric parts make an incremental file.
 */
package org.welbevik.store;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * HDFS file system, tag store based on hdfs
 */
public class HDFSFileSystem extends WelbevikFileSystem {

    private static final Log LOG = LogFactory.getLog(HDFSFileSystem.class);

    /**
     * Set once in the constructor and shared by every method; the scheme of the root URI decides
     * which Hadoop implementation FileSystem.get returns.
     */
    private FileSystem fileSystem;
    private Path rootPath;

    public HDFSFileSystem(Configuration conf) throws IOException {
        super(conf);
        initializeFileSystem();
    }

    /**
     * The three static builders define the layout root/tagHostGroup/checkpoint/partition; each one
     * appends a child name to its parent.
     */
    public static Path getTagHostGroupDir(Path root, String tagHostGroup) {
        return new Path(root, tagHostGroup);
    }

    public static Path getCheckpointDir(Path tagHostGroupDir, String checkPointName) {
        return new Path(tagHostGroupDir, checkPointName);
    }

    public static Path getPartitionDir(Path checkPointDir, String partitionName) {
        return new Path(checkPointDir, partitionName);
    }

    /**
     * Relies on the inherited root and conf already being set, which is why the constructor calls
     * it after super.
     */
    private void initializeFileSystem() throws IOException {
        rootPath = new Path(root);
        fileSystem = FileSystem.get(rootPath.toUri(), conf);
    }

    /**
     * Find out the latest check point name
     *
     * @return
     */
    @Override
    public String findoutLatestCheckPoint(String tagHostGroup) throws IOException {
        Path tagHostGroupDir = HDFSFileSystem.getTagHostGroupDir(rootPath, tagHostGroup);
        // A missing group directory is not an error; returning null here means the same as finding
        // no checkpoint at all.
        if (!fileSystem.exists(tagHostGroupDir)) {
            LOG.info(tagHostGroupDir + " is not existed.");
            return null;
        }

        FileStatus[] statuses;
        try {
            // The filter keeps only subdirectories whose names are all digits, so plain files and
            // names such as .tmp are never checkpoints. Each candidate costs one extra
            // getFileStatus call, and a candidate whose status can't be read is skipped with a
            // warning instead of failing the whole lookup.
            statuses = fileSystem.listStatus(tagHostGroupDir, new PathFilter() {
                public boolean accept(Path path) {
                    String name = path.getName();
                    // only look at directories that are integers
                    if (!StringUtils.isNumeric(name)) {
                        return false;
                    }
                    try {
                        return fileSystem.getFileStatus(path).isDirectory();
                    } catch (IOException ioe) {
                        LOG.warn("Skipping file " + path +
                                " due to IOException", ioe);
                        return false;
                    }
                }
            });
        } catch (IOException e) {
            LOG.error("List status failed for " + tagHostGroupDir, e);
            // Rethrown after logging so the caller still sees the listing failure.
            throw e;
        }

        int checkPoints;
        if (statuses == null || (checkPoints = statuses.length) == 0) {
            LOG.info("No available check point was found for " + tagHostGroup);
            return null;
        } else if (checkPoints == 1) {
            String latestCheckPointName = statuses[0].getPath().getName();
            if (LOG.isInfoEnabled()) {
                LOG.info("Only 1 check point [" + latestCheckPointName + "] was found for " + tagHostGroup);
            }
            return latestCheckPointName;
        } else {
            List<FileStatus> statusList = Arrays.asList(statuses);
            // Arrays.asList is backed by the array, so sorting the list in place is enough. Names
            // are compared as strings in reverse order, which puts the greatest name first; for
            // the equal-length names 118 and 120, 120 is chosen.
            Collections.sort(statusList, new Comparator<FileStatus>() {
                @Override
                public int compare(FileStatus o1, FileStatus o2) {
                    return o2.getPath().getName().compareTo(o1.getPath().getName());
                }
            });

            String latestCheckPointName = statusList.get(0).getPath().getName();
            if (LOG.isInfoEnabled()) {
                LOG.info("Latest check point for " + tagHostGroup + " is [" + latestCheckPointName + "]");
            }
            return latestCheckPointName;
        }
    }

    /**
     * Get input stream of bitmap file
     *
     * @param bmFile
     * @return
     * @throws IOException
     */
    @Override
    public DataInputStream getBMFileInput(String bmFile) throws IOException {
        Path bmFilePath = new Path(bmFile);
        return this.fileSystem.open(bmFilePath);
    }

    /**
     * Get output stream of bitmap file
     *
     * @param bmFile
     * @return
     * @throws IOException
     */
    @Override
    public DataOutputStream getBMFileOutput(String bmFile) throws IOException {
        Path bmFilePath = new Path(bmFile);
        // The true flag overwrites an existing file instead of failing.
        return this.fileSystem.create(bmFilePath, true);
    }

    /**
     * Rename file
     *
     * @param srcFile
     * @param dstFile
     * @return
     * @throws IOException
     */
    @Override
    public boolean rename(String srcFile, String dstFile) throws IOException {
        Path srcPath = new Path(srcFile);
        Path dstPath = new Path(dstFile);
        return this.fileSystem.rename(srcPath, dstPath);
    }

    /**
     * Copy files
     *
     * @param src Copy this file or files if src is a directory
     * @param dst
     * @throws IOException
     */
    @Override
    public void cp(String src, String dst) throws IOException {
        Path srcPath = new Path(src);
        Path dstPath = new Path(dst);

        // A directory is copied recursively: the target directory is created if absent, and each
        // child is copied under its own name, so a nested tree is rebuilt one level at a time.
        if (fileSystem.isDirectory(srcPath)) {
            if (!fileSystem.exists(dstPath)) {
                fileSystem.mkdirs(dstPath);
            }

            FileStatus[] files = fileSystem.listStatus(srcPath);
            for (FileStatus file : files) {
                Path destFile = new Path(dstPath, file.getPath().getName());
                cp(file.getPath().toString(), destFile.toString());
            }
        } else {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = fileSystem.open(srcPath);
                // Overwrites any existing destination file.
                out = fileSystem.create(dstPath, true);

                byte[] buffer = new byte[1024];
                int length;

                // Copies in 1 KB chunks until read returns -1 at end of stream.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                // Both streams are closed even when the copy loop throws.
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     * Delete file
     *
     * @param path
     * @throws IOException
     */
    @Override
    public void delete(String path) throws IOException {
        Path p = new Path(path);
        // The true flag deletes recursively, so a directory goes with its contents; the boolean
        // result is not checked.
        this.fileSystem.delete(p, true);
    }

    /**
     * mkdirs
     *
     * @param dir
     * @throws IOException
     */
    @Override
    public void mkdirs(String dir, FsPermission permission) throws IOException {
        Path path = new Path(dir);
        fileSystem.mkdirs(path, permission);
    }

    /**
     * 判断文件是否存在
     *
     * @param bmFile
     * @return
     * @throws IOException
     */
    @Override
    public boolean isFileExisted(String bmFile) throws IOException {
        Path bmFilePath = new Path(bmFile);
        // isFile is false for a directory as well as for a missing path, so a true result means a
        // regular file exists.
        return this.fileSystem.isFile(bmFilePath);
    }

    /**
     * 判断目录是否存在
     *
     * @param dir
     * @return
     * @throws IOException
     */
    @Override
    public boolean isDirExisted(String dir) throws IOException {
        Path dirPath = new Path(dir);
        // False for a regular file as well as for a missing path.
        return this.fileSystem.isDirectory(dirPath);
    }

    /**
     * 判断文件存在但为空
     *
     * @param bmFile
     * @return
     * @throws IOException
     */
    @Override
    public boolean isEmptyFile(String bmFile) throws IOException {
        Path bmFilePath = new Path(bmFile);
        // getFileStatus throws FileNotFoundException for a missing path, so this answers only for
        // a path that exists.
        return this.fileSystem.getFileStatus(bmFilePath).getLen() == 0;
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    /**
     * Read mapping file
     *
     * @param tagHostGroup
     * @param tagZone
     * @return
     */
    @Override
    public DataInputStream readMappingFile(String tagHostGroup, String tagZone) throws IOException {
        return null;
    }

    /**
     * Write mapping file
     *
     * @param tagHostGroup
     * @param tagZone
     * @param pos2iDs
     * @return
     */
    @Override
    public String writeMappingFile(String tagHostGroup, String tagZone, String[] pos2iDs) throws IOException {
        return null;
    }

    /**
     * List bitmap files grouped by tag id
     *
     * @param dir
     * @return
     */
    @Override
    public ArrayListMultimap<Integer, BMFileStatus> listFilesByTagId(String dir) {
        // Keys are tag ids parsed from the first part of each name, and one key can hold several
        // entries: a base file 42 and an incremental file 42.3.1 both go under key 42.
        ArrayListMultimap<Integer, BMFileStatus> ret = ArrayListMultimap.create();
        Path path = new Path(dir);
        try {
            // Non-recursive, so only the direct children of dir are seen.
            RemoteIterator<LocatedFileStatus> files = fileSystem.listFiles(path, false);
            while (files.hasNext()) {
                LocatedFileStatus file = files.next();
                if (file.isFile()) {
                    // Zero-length files are still listed, but their validFile flag is false.
                    boolean validFile = file.getLen() > 0;
                    String fileName = file.getPath().getName();
                    // splitPreserveAllTokens keeps empty tokens, so 12..1 gives three parts with
                    // an empty middle part, which the incremental check rejects. The number of
                    // parts picks the branch.
                    String[] nameParts = StringUtils.splitPreserveAllTokens(fileName, IncBMFile.INC_BMF_SEPRATOR);
                    switch (nameParts.length) {
                        case BMFile.BASE_BMF_PARTS:
                            // The whole name must be digits, e.g. 42 gives key 42. Base and temp
                            // entries store the bare file name, while incremental entries store
                            // the full path string. A numeric name beyond int range makes
                            // Integer.valueOf throw NumberFormatException, which this catch does
                            // not handle.
                            if (StringUtils.isNumeric(fileName)) {
                                BMFileStatus bmf = new BMFileStatus(fileName, validFile, true, false);
                                ret.put(Integer.valueOf(fileName), bmf);
                            }
                            break;
                        case BMFile.TMP_BMF_PARTS:
                            if (StringUtils.isNumeric(nameParts[0]) && fileName.endsWith(".tmp")) {
                                BMFileStatus bmf = new BMFileStatus(fileName, validFile, false, true);
                                ret.put(Integer.valueOf(nameParts[0]), bmf);
                            }
                            break;
                        case IncBMFile.INC_BMF_PARTS:
                            if (IncBMFile.isValidIncBMFileName(nameParts)) {
                                BMFileStatus bmf = new BMFileStatus(file.getPath().toString(), validFile, false, false);
                                ret.put(Integer.valueOf(nameParts[0]), bmf);
                            }
                            break;
                    }
                }
            }
        } catch (IOException e) {
            // An I/O error part way through is only logged, and the caller gets whatever was
            // collected before it.
            LOG.warn("List inc bitmap file error.", e);
        }
        return ret;
    }

    /**
     * List files by tag id
     *
     * @param dir
     * @param tagId
     * @return
     */
    @Override
    public List<String> listFilesPathByTagId(String dir, int tagId) {
        List<String> paths = Lists.newArrayList();
        Path path = new Path(dir);
        try {
            RemoteIterator<LocatedFileStatus> files = fileSystem.listFiles(path, false);
            while (files.hasNext()) {
                LocatedFileStatus file = files.next();
                if (file.isFile()) {
                    String fileName = file.getPath().getName();
                    String[] nameParts = StringUtils.splitPreserveAllTokens(fileName, IncBMFile.INC_BMF_SEPRATOR);
                    switch (nameParts.length) {
                        case BMFile.BASE_BMF_PARTS:
                            // Integer.valueOf(...) == tagId unboxes to int, so values are
                            // compared, not references; the name 7 matches tagId 7.
                            if (StringUtils.isNumeric(fileName) && Integer.valueOf(fileName) == tagId) {
                                paths.add(file.getPath().toString());
                            }
                            break;
                        case BMFile.TMP_BMF_PARTS:
                            if (StringUtils.isNumeric(nameParts[0]) && fileName.endsWith(".tmp") && Integer.valueOf(nameParts[0]) == tagId) {
                                paths.add(file.getPath().toString());
                            }
                            break;
                        case IncBMFile.INC_BMF_PARTS:
                            // For example, 7.3.1 matches tagId 7.
                            if (IncBMFile.isValidIncBMFileName(nameParts) && Integer.valueOf(nameParts[0]) == tagId) {
                                paths.add(file.getPath().toString());
                            }
                            break;
                    }
                }
            }
        } catch (IOException e) {
            LOG.warn("List bitmap file of ID=" + tagId + " error.", e);
        }
        return paths;
    }

    /**
     * List inc bitmap files
     *
     * @param dir
     * @return
     */
    @Override
    public List<String> listIncBMFiles(String dir) {
        List<String> ret = Lists.newArrayList();
        Path path = new Path(dir);
        try {
            // Unlike the tag-id listings, only incremental names are kept here, returned as full
            // path strings.
            RemoteIterator<LocatedFileStatus> files = fileSystem.listFiles(path, false);
            while (files.hasNext()) {
                LocatedFileStatus file = files.next();
                if (file.isFile()) {
                    String fileName = file.getPath().getName();
                    String[] nameParts = StringUtils.splitPreserveAllTokens(fileName, IncBMFile.INC_BMF_SEPRATOR);
                    if (IncBMFile.isValidIncBMFileName(nameParts)) {
                        ret.add(file.getPath().toString());
                    }
                }
            }
        } catch (IOException e) {
            LOG.warn("List inc bitmap file error.", e);
        }
        return ret;
    }

    @Override
    public String getTmpDirName() {
        return ".tmp";
    }
}
