/*
 * Holds the root, tag host group, checkpoint and tag zone names that locate one tag zone, and
 * builds its paths from them. The absolute path nests root, host group, checkpoint and zone using
 * Hadoop Path. The relative path joins the same names with the platform separator. The temporary
 * directory puts a temp directory name where the checkpoint level would be.
 */
package org.welbevik.store;

import java.io.File;

import org.apache.hadoop.fs.Path;

public class TagZoneDirectory {

    private String root;

    private String tagHostGroup;

    private String tagZoneName;

    private String checkpointName;

    private WelbevikFileSystem fileSystem;

    public TagZoneDirectory(String root, String tagHostGroup, String checkpointName, String tagZoneName) {
        this.root = root;
        this.tagHostGroup = tagHostGroup;
        this.tagZoneName = tagZoneName;
        this.checkpointName = checkpointName;
    }

    public TagZoneDirectory(WelbevikFileSystem fileSystem, String root, String tagHostGroup, String checkpointName, String tagZoneName) {
        this(root, tagHostGroup, checkpointName, tagZoneName);
        this.fileSystem = fileSystem;
    }

    public String getRoot() {
        return root;
    }

    public String getTagHostGroup() {
        return tagHostGroup;
    }

    public String getTagZoneName() {
        return tagZoneName;
    }

    public String getCheckpointName() {
        return checkpointName;
    }

    public String getTmpDir() {
        // Without a file system the name is ".tmp", while LocalFileSystem supplies "tmp"; for
        // example, root "/data", group "g1" and zone "z" give "/data/g1/tmp/z".
        String tmpDirName = fileSystem == null ? ".tmp" : fileSystem.getTmpDirName();
        Path path = new Path(new Path(new Path(root, tagHostGroup), tmpDirName), tagZoneName);
        return path.toString();
    }

    public String toRelativePath() {
        return tagHostGroup + File.separator + checkpointName + File.separator + tagZoneName;
    }

    public String toAbsolutePath() {
        Path path = new Path(new Path(new Path(root, tagHostGroup), checkpointName), tagZoneName);
        return path.toString();
    }

}
