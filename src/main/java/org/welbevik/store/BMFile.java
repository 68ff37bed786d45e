/*
 * Describes one tag's bitmap file inside a tag zone directory. It is configured through chained
 * with* setters and builds its paths from the TagZoneDirectory and the tag id. The base file is
 * <zone>/<tagID>, and a "<tagID>.tmp" copy can sit in either the tmp dir or the data dir. It
 * passes itself to BMFileReader and BMFileWriter. The two validity flags decide which base file
 * the reader loads. An attached IncBMFile holds increments that are layered over the base. compact
 * writes a merged base and then drops those increments.
 */
package org.welbevik.store;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.roaringbitmap.RoaringBitmap;

public class BMFile {
    public static final int BASE_BMF_PARTS = 1;
    public static final int TMP_BMF_PARTS = 2;

    private Integer tagID;
    private WelbevikFileSystem fileSystem;
    private TagZoneDirectory tagZoneDir;
    /**
     * Defaults: a new BMFile reads its base file and ignores the tmp copy unless a setter changes
     * this. incLoad is only stored and returned here.
     */
    private boolean validBaseBMFile = true;
    private boolean validTmpBaseBMFile = false;
    private boolean incLoad = false;

    private IncBMFile incBMFile = null;

    public interface Writer extends BMFileBase{
        void write(RoaringBitmap bitmap) throws IOException;

        void finish();
    }

    public interface Reader extends BMFileBase{
        RoaringBitmap read() throws IOException;
    }

    public interface BMFileBase extends Closeable {
        BMFile getBMFile();
    }

    public BMFile withTagZoneDir(TagZoneDirectory tagZoneDir) {
        this.tagZoneDir = tagZoneDir;
        return this;
    }

    public BMFile withFileSystem(WelbevikFileSystem fileSystem) {
        this.fileSystem = fileSystem;
        return this;
    }

    public BMFile withTagID(Integer tagID) {
        this.tagID = tagID;
        return this;
    }

    public BMFile withValidBaseBMFile(boolean validBaseBMFile) {
        this.validBaseBMFile = validBaseBMFile;
        return this;
    }

    public BMFile withValidTmpBaseBMFile(boolean validTmpBaseBMFile) {
        this.validTmpBaseBMFile = validTmpBaseBMFile;
        return this;
    }

    public BMFile withIncLoad(boolean incLoad) {
        this.incLoad = incLoad;
        return this;
    }

    public BMFile withIncBMFile(IncBMFile incBMFile) {
        this.incBMFile = incBMFile;
        return this;
    }

    public BMFileReader createReader() {
        return new BMFileReader(this);
    }

    public BMFileWriter createWriter() {
        return null;
    }

    public String toPath() {
        return tagZoneDir.toRelativePath() + File.separator + tagID;
    }

    public String toAbsolutePath() {
        return tagZoneDir.toAbsolutePath() + File.separator + tagID;
    }

    /**
     * The writer serializes into this tmp-dir path first and then moves the file to the data-dir
     * path below.
     */
    public String getTmpBMFilePathInTmpDir() {
        return tagZoneDir.getTmpDir() + File.separator + tagID + ".tmp";
    }

    public String getTmpBMFilePathInDataDir() {
        return tagZoneDir.toAbsolutePath() + File.separator + tagID + ".tmp";
    }

    /**
     * Checks only the base file; neither tmp copy is considered.
     */
    public boolean isExisted() throws IOException {
        return fileSystem.isFileExisted(toAbsolutePath());
    }

    public boolean isEmptyFile() throws IOException {
        return fileSystem.isEmptyFile(toAbsolutePath());
    }

    public WelbevikFileSystem getFileSystem() {
        return fileSystem;
    }

    public IncBMFile getIncBMFile() {
        return incBMFile;
    }

    public boolean isValidBaseBMFile() {
        return validBaseBMFile;
    }

    public boolean isValidTmpBaseBMFile() {
        return validTmpBaseBMFile;
    }

    public boolean isIncLoad() {
        return incLoad;
    }

    /**
     * Does nothing when there are no increments. Increments are cleared only after the write
     * returns without throwing, so a failed write keeps them and no data is lost; clearing first
     * would risk losing them.
     */
    public void compact(RoaringBitmap newBaseBitmap) throws IOException {
        if (incBMFile == null || incBMFile.isEmpty()) {
            return;
        }

        try(Writer writer = new BMFileWriter(this)) {
            writer.write(newBaseBitmap);
        }

        incBMFile.clearFiles();
    }

    /**
     * Produces the same result whether or not root ends with the separator. With root "/data/" or
     * "/data", group "g", checkpoint "c", zone "z" and tag 7, both give "/data/g/c/z/7" on Unix.
     */
    public static String toAbsolutePath(String root, String tagHostGroup, String checkpointName,
                                        String tagZoneName, Integer tagID) {
        if (root.endsWith(File.separator)) {
            return root + toRelativePath(tagHostGroup, checkpointName, tagZoneName, tagID);
        }

        return root + File.separator + toRelativePath(tagHostGroup, checkpointName, tagZoneName, tagID);
    }

    public static String toRelativePath(String tagHostGroup, String checkpointName,
                                        String tagZoneName, Integer tagID) {
        return tagHostGroup +
                File.separator +
                checkpointName +
                File.separator +
                tagZoneName +
                File.separator +
                tagID;
    }

}
