/*
 * Lists child directories on a Hadoop file system and prunes old bitmap checkpoints under a
 * table's directory, keeping only a configured number of them.
 */
package org.welbevik.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HdfsUtils {

    private static final Log LOG = LogFactory.getLog(HdfsUtils.class);

    /**
     * Opens an uncached FileSystem for the listing and closes it on return, leaving cached
     * instances open.
     */
    public static List<String> getSubDir(Configuration conf, Path inputPath) throws IOException {
        try (FileSystem fs = FileSystem.newInstance(conf)){
            return getSubDir(fs,inputPath);
        }
    }

    /**
     * Returns only the last path component of each direct child that is a directory and not a
     * symlink. A null or empty listing gives an empty list.
     */
    public static List<String> getSubDir(FileSystem fs, Path inputPath) throws IOException {
        List<String> subDirs = new ArrayList<>();
        FileStatus[] fileStatus = fs.listStatus(inputPath);
        if(fileStatus == null || fileStatus.length == 0){
            return subDirs;
        } else{
            for(FileStatus status : fileStatus){
                if(status.isDirectory() && !status.isSymlink()){
                    subDirs.add(status.getPath().getName());
                }
            }
            return subDirs;
        }
    }

    /**
     * Checkpoints are the subdirectories of <root>/<tableName>. Names are sorted as strings and
     * all but the last maxVersion are deleted recursively, so the kept ones are those whose names
     * sort highest. Example: five checkpoints and maxVersion 3 delete the first two in sorted
     * order.
     */
    public static void clearExpiredCheckPoint(FileSystem fs,Configuration conf,String tagHostTableName)
            throws IOException {
        LOG.info("Starting to clear the expired checkpoint data.");
        Path checkPointParentDir = new Path(conf.get(Configurations.Suggestion.ROOT_PATH,
                Configurations.DefaultValues.ROOT_PATH),tagHostTableName);
        int maxVersion = conf.getInt(Configurations.Optional.WELBEVIK_BITMAP_CHECKPOINT_MAXVERSION,
                Configurations.DefaultValues.WELBEVIK_BITMAP_CHECKPOINT_MAXVERSION);
        List<String> allCheckPoints = getSubDir(fs, checkPointParentDir);
        if(allCheckPoints.size() <= maxVersion){
            return;
        }else{
            Collections.sort(allCheckPoints);
            for(int i =0;i < allCheckPoints.size() - maxVersion;i++){
                LOG.info("Delete the expired checkpoint : " + allCheckPoints.get(i));
                fs.delete(new Path(checkPointParentDir,allCheckPoints.get(i)),true);
            }
        }
    }
}
