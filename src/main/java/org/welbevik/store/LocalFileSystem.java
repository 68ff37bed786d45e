/*
 * Implements the store's file operations on the local disk with java.io.File and Commons IO,
 * working under the inherited root directory. Checkpoints are subdirectories of a tag host group
 * whose names are all digits, and the latest one is the greatest name in string order. A mapping
 * file is written to a temporary file and then renamed to a final name built from the same
 * timestamp; older mapping files are then pruned down to WelbevikConstants.MAX_MAPPING_FILES by
 * deleting the smallest names, and readMappingFile opens the greatest name starting with
 * ".mapping". The bitmap listings sort each plain file into a full, temporary or incremental file
 * by the number of dot-separated parts in its name.
 */
package org.welbevik.store;

import com.google.common.collect.ArrayListMultimap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.welbevik.annotation.VisibleForTest;
import org.welbevik.common.WelbevikConstants;

@VisibleForTest
public class LocalFileSystem extends WelbevikFileSystem {

    private static final Log LOG = LogFactory.getLog(LocalFileSystem.class);

    public LocalFileSystem(Configuration conf) throws IOException {
        super(conf);
    }

    @Override
    public String findoutLatestCheckPoint(String tagHostGroup) throws IOException {
        File file = new File(getTagHostGroupDir(root, tagHostGroup));
        // Only children whose whole name is digits and which are directories count as checkpoints,
        // so files or other names beside them are ignored.
        File[] checkPointDirectories = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File childFile) {
                String name = childFile.getName();
                if (!StringUtils.isNumeric(name)) {
                    return false;
                }
                return childFile.isDirectory();
            }
        });

        int checkPoints;
        // listFiles returns null when the host group directory is missing or cannot be read, which
        // is treated the same as having no checkpoints, so callers must handle a null result.
        if (checkPointDirectories == null || (checkPoints = checkPointDirectories.length) == 0) {
            LOG.info("No available check point was found for " + tagHostGroup);
            return null;
        }
        // With a single candidate there is nothing to compare, so the sort is skipped.
        if (checkPoints == 1) {
            String latestCheckPointName = checkPointDirectories[0].getName();
            if (LOG.isInfoEnabled()) {
                LOG.info("Only 1 check point [" + latestCheckPointName + "] was found for " + tagHostGroup);
            }
            return latestCheckPointName;
        }

        // Arrays.asList is backed by the array, so the sort reorders it in place. Names are
        // compared as strings, so for equal-length names such as "0017" and "0042" the greater
        // number comes first.
        List<File> checkPointList = Arrays.asList(checkPointDirectories);
        Collections.sort(checkPointList, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                //descend sort
                return f2.getName().compareTo(f1.getName());
            }
        });
        String latestCheckPointName = checkPointList.get(0).getName();
        if (LOG.isInfoEnabled()) {
            LOG.info("Latest check point for " + tagHostGroup + " is [" + latestCheckPointName + "]");
        }
        return latestCheckPointName;
    }

    @Override
    public DataInputStream getBMFileInput(String bmFile) throws IOException {
        File file = new File(bmFile);
        // FileInputStream throws FileNotFoundException when the path is missing or is a directory.
        return new DataInputStream(new FileInputStream(file));
    }

    @Override
    public DataOutputStream getBMFileOutput(String bmFile) throws IOException {
        File file = new File(bmFile);
        // FileOutputStream fails when the parent directory is absent, so the directories are
        // created first. An existing file at the path is truncated.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return new DataOutputStream(new FileOutputStream(file));
    }

    @Override
    public void delete(String path) throws IOException {
        File p = new File(path);
        // Anything that is not a plain file, including a directory or a path that does not exist,
        // goes to Commons IO's recursive deleteDirectory.
        if (p.isFile()) {
            p.delete();
        } else {
            FileUtils.deleteDirectory(p);
        }
    }

    @Override
    public void mkdirs(String dir, FsPermission permission) throws IOException {
        File file = new File(dir);
        file.mkdirs();
    }

    @Override
    public boolean isFileExisted(String bmFile) throws IOException {
        File file = new File(bmFile);
        // A directory at this path yields false.
        return file.isFile();
    }

    @Override
    public boolean isDirExisted(String dir) throws IOException {
        File file = new File(dir);
        return file.isDirectory();
    }

    @Override
    public boolean isEmptyFile(String bmFile) throws IOException {
        File file = new File(bmFile);
        // File.length returns 0 for a path that does not exist, so a missing file also counts as
        // empty.
        return file.length() == 0;
    }

    @Override
    public DataInputStream readMappingFile(String tagHostGroup, String tagZone) throws IOException {
        // The caller reads the stream in the layout writeMappingFile produces, an int count
        // followed by that many writeUTF strings, and must close it.
        File latestMappingFile = listAndFindoutLatestMappingFile(tagHostGroup, tagZone);
        if (latestMappingFile == null) {
            throw new IOException("No mapping file was found. TagHostGroup: " + tagHostGroup + ", TagZone: " + tagZone);
        }
        return new DataInputStream(new FileInputStream(latestMappingFile));
    }

    @Override
    public String writeMappingFile(String tagHostGroup, String tagZone, String[] pos2iDs) throws IOException {
        // The same timestamp names both the temporary file and the final file, which pairs them
        // for the rename below.
        long t = System.currentTimeMillis();
        String tmpMappingFileName = WelbevikFileSystem.getTmpMappingFile(root, tagHostGroup, tagZone, t);
        File tmpFile = new File(tmpMappingFileName);
        File tagZoneDir = tmpFile.getParentFile();
        // The parent directory is created so the FileOutputStream below can open the temporary
        // file.
        if (!tagZoneDir.exists()) {
            tagZoneDir.mkdirs();
        }
        //if failed to save it to original location, then the tmp file should be deleted.
        tmpFile.deleteOnExit();

        DataOutputStream os = null;
        boolean failed = false;
        try {
            // Layout is a four-byte count, then each id as modified UTF-8 with a two-byte length
            // prefix. A string whose encoding exceeds 65535 bytes makes writeUTF throw, which
            // lands in the catch and yields null.
            os = new DataOutputStream(new FileOutputStream(tmpFile.getCanonicalPath()));
            os.writeInt(pos2iDs.length);
            for (String pos2ID : pos2iDs) {
                os.writeUTF(pos2ID);
            }
        } catch (IOException e) {
            failed = true;
            LOG.error("Writing mapping file failed. TagHostGroup: " + tagHostGroup + ", TagZone: " + tagZone, e);
            // failed is set before this return, so the finally block only closes the stream and
            // skips the rename.
            return null;
        } finally {
            if (os != null) {
                try {
                    // A close failure is only printed and does not set failed, so the rename still
                    // goes ahead.
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // renameTo reports failure by returning false rather than by throwing, so its result
            // decides between returning the final name and returning null.
            if (!failed) {
                String mappingFileName = WelbevikFileSystem.getMappingFile(getRoot(), tagHostGroup, tagZone, t);
                File mappingFile = new File(mappingFileName);
                if (!tmpFile.renameTo(mappingFile)) {
                    LOG.error("Renaming " + tmpFile + " to mapping file " + mappingFileName + " failed. TagHostGroup: " + tagHostGroup + ", TagZone: " + tagZone);
                    return null;
                }
                LOG.info("Writing mapping file " + mappingFileName + " success");
                // delete old mapping files if there are more than 3
                cleanupOldMappingFiles(tagHostGroup, tagZone);
                // Pruning runs after the rename, so the new file is included in the listing that
                // gets sorted.
                return mappingFileName;
            }
        }
        return null;
    }

    @Override
    public ArrayListMultimap<Integer, BMFileStatus> listFilesByTagId(String dir) {
        // Each tag id maps to every matching file, so one id can hold a full file, a temporary
        // file and several incremental files.
        ArrayListMultimap<Integer, BMFileStatus> ret = ArrayListMultimap.create();
        File dirFile = new File(dir);
        File[] allBitmapFiles = dirFile.listFiles();

        for (File bitmapFile : allBitmapFiles) {
            if (!bitmapFile.isFile()) {
                //ignore other file
                continue;
            }
            //isAvailable
            boolean validFile = bitmapFile.length() > 0;
            // A zero-length file is still listed, but it is flagged as not valid by the second
            // constructor argument.
            String fileName = bitmapFile.getName();
            // splitPreserveAllTokens keeps empty tokens, so the part count reflects every dot in
            // the name; for example "12..inc" gives three parts.
            String[] nameParts = StringUtils.splitPreserveAllTokens(fileName, ".");
            switch (nameParts.length) {
                case BMFile.BASE_BMF_PARTS: {
                    //full bitmap file
                    if (StringUtils.isNumeric(fileName)) {
                        // Full files get the flags (true, false) in the last two arguments and are
                        // keyed by the whole name read as an int. A digit string beyond int range
                        // throws NumberFormatException out of this method.
                        BMFileStatus bmf = new BMFileStatus(fileName, validFile, true, false);
                        ret.put(Integer.valueOf(fileName), bmf);
                    }
                    break;
                }
                case BMFile.TMP_BMF_PARTS: {
                    // temp file for full bitmap
                    if (StringUtils.isNumeric(nameParts[0]) && fileName.endsWith(".tmp")) {
                        // Temporary files get the flags (false, true) and, like full files, store
                        // only the file name.
                        BMFileStatus bmf = new BMFileStatus(fileName, validFile, false, true);
                        ret.put(Integer.valueOf(nameParts[0]), bmf);
                    }
                    break;
                }
                case IncBMFile.INC_BMF_PARTS: {
                    // inc file
                    if (IncBMFile.isValidIncBMFileName(nameParts)) {
                        // Incremental files store the absolute path rather than the bare name, and
                        // get the flags (false, false).
                        BMFileStatus bmf = new BMFileStatus(bitmapFile.getAbsolutePath(), validFile, false, false);
                        ret.put(Integer.valueOf(nameParts[0]), bmf);
                    }
                    break;
                }
                default: {
                    // Names with any other part count are skipped.
                    continue;
                }
            }
        }
        return ret;
    }

    @Override
    public List<String> listFilesPathByTagId(String dir, int tagId) {
        // Uses the same classification as listFilesByTagId, but keeps only files of the given tag
        // id and returns each match as an absolute path.
        List<String> paths = new ArrayList<String>();
        new Path(dir);
        try {
            File dirFile = new File(dir);
            File[] allBitmapFiles = dirFile.listFiles();

            for (File bitmapFile : allBitmapFiles) {
                if (!bitmapFile.isFile()) {
                    //ignore other file
                    continue;
                }
                String fileName = bitmapFile.getName();
                String[] nameParts = StringUtils.splitPreserveAllTokens(fileName, ".");
                switch (nameParts.length) {
                    case BMFile.BASE_BMF_PARTS: {
                        //full bitmap file
                        if (StringUtils.isNumeric(fileName)) {
                            int fileTagId = Integer.valueOf(fileName);
                            if (fileTagId == tagId) {
                                paths.add(bitmapFile.getAbsolutePath());
                            }
                        }
                        break;
                    }
                    case BMFile.TMP_BMF_PARTS: {
                        // temp file for full bitmap
                        if (StringUtils.isNumeric(nameParts[0])
                                && fileName.endsWith(".tmp")) {
                            int fileTagId = Integer.valueOf(nameParts[0]);
                            if (fileTagId == tagId) {
                                paths.add(bitmapFile.getAbsolutePath());
                            }
                        }
                        break;
                    }
                    case IncBMFile.INC_BMF_PARTS: {
                        // inc file
                        if (IncBMFile.isValidIncBMFileName(nameParts)) {
                            int fileTagId = Integer.valueOf(nameParts[0]);
                            if (fileTagId == tagId) {
                                paths.add(bitmapFile.getAbsolutePath());
                            }
                        }
                        break;
                    }
                    default: {
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a null listing from a missing directory or a digit name too
            // large for an int, ends the scan and returns the paths gathered so far.
            LOG.warn("List inc bitmap file error.", e);
        }
        return paths;
    }

    @Override
    public List<String> listIncBMFiles(String dir) {
        return new ArrayList<String>();
    }

    @Override
    public String getTmpDirName() {
        // TagZoneDirectory.getTmpDir uses this name as the temporary directory level.
        return "tmp";
    }

    @Override
    public boolean rename(String src, String dst) throws IOException {
        File srcPath = new File(src);
        File dstPath = new File(dst);
        // An existing file or directory at the destination makes the call return false instead of
        // replacing it.
        if (dstPath.isFile() || dstPath.isDirectory()) {
            return false;
        }
        return srcPath.renameTo(dstPath);
    }

    @Override
    public void cp(String src, String dst) throws IOException {
        File srcPath = new File(src);
        File dstPath = new File(dst);
        // A directory is copied recursively with its contents, and a file is copied to dst as a
        // file path.
        if (srcPath.isDirectory()) {
            FileUtils.copyDirectory(srcPath, dstPath);
        } else {
            FileUtils.copyFile(srcPath, dstPath);
        }
    }

    private void cleanupOldMappingFiles(String tagHostGroup, String tagZone) {
        File[] mappingFiles = listMappingFiles(tagHostGroup, tagZone);

        int mappings = 0;
        // Nothing is deleted when the zone directory cannot be listed or holds at most
        // MAX_MAPPING_FILES entries.
        if (mappingFiles == null || (mappings = mappingFiles.length) <= WelbevikConstants.MAX_MAPPING_FILES) {
            LOG.info("No old mapping files need to delete. TagHostGroup: " + tagHostGroup + ", TagZone: " + tagZone);
            return;
        }

        List<File> mappingFileList = Arrays.asList(mappingFiles);
        Collections.sort(mappingFileList, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                //ascend sort
                return f1.getName().compareTo(f2.getName());
            }
        });

        // Ascending order puts the smallest names first, so those are the ones removed. With 5
        // files and a limit of 3, filesToDelete is 2, and the first two sorted names are deleted.
        int filesToDelete = mappings - WelbevikConstants.MAX_MAPPING_FILES;
        for (int i = 0; i < filesToDelete; i++) {
            File file = mappingFileList.get(i);
            file.delete();
        }
        if (LOG.isInfoEnabled()) {
            LOG.info(filesToDelete + " mapping files was deleted. TagHostGroup: " + tagHostGroup + ", TagZone: " + tagZone);
        }
    }

    private File listAndFindoutLatestMappingFile(String tagHostGroup, String tagZone) {
        File[] mappingFiles = listMappingFiles(tagHostGroup, tagZone);

        int mappings;
        // A missing zone directory, or one with no mapping files, yields null, which
        // readMappingFile turns into an IOException.
        if (mappingFiles == null || (mappings = mappingFiles.length) == 0) {
            LOG.info("No available mapping file was found. TagHostGroup: " + tagHostGroup + ", TagZone: " + tagZone);
            return null;
        }

        File latestMappingFile;
        if (mappings == 1) {
            latestMappingFile = mappingFiles[0];
            if (LOG.isInfoEnabled()) {
                LOG.info("Only 1 mapping file [" + latestMappingFile.getName() + "] was found for " + tagHostGroup);
            }
        } else {
            // Descending string order puts the greatest name first, and that is the file
            // readMappingFile opens.
            List<File> mappingFileList = Arrays.asList(mappingFiles);
            Collections.sort(mappingFileList, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    //descend sort
                    return f2.getName().compareTo(f1.getName());
                }
            });

            latestMappingFile = mappingFileList.get(0);
            if (LOG.isInfoEnabled()) {
                LOG.info("Latest mapping file is [" + latestMappingFile.getName() + "]. TagHostGroup: " + tagHostGroup + ", TagZone: " + tagZone);
            }
        }
        return latestMappingFile;
    }

    /**
     * Lists the files starting with ".mapping" in the tag zone directory.
     */
    File[] listMappingFiles(String tagHostGroup, String tagZone) {
        File file = new File(getTagZoneDir(root, tagHostGroup, tagZone));
        // The filter does not check isFile, so any entry with the prefix is returned, directory or
        // not; the result is null when the zone directory cannot be listed.
        File[] mappingFiles = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File childFile) {
                String name = childFile.getName();
                if (name.startsWith(".mapping")) {
                    return true;
                }
                return false;
            }
        });
        return mappingFiles;
    }
}
