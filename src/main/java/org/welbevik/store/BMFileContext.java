/*
 * Bundles a tag zone directory, a tag id and an IncBMFile. It derives paths through BMFile's
 * static helpers, so they match the layout BMFile uses: host group, checkpoint, zone, then tag id.
 */
package org.welbevik.store;

public class BMFileContext {
    private TagZoneDirectory tagZoneDir;
    private Integer tagID;
    private IncBMFile incBMFile;

    public BMFileContext(TagZoneDirectory tagZoneDir, Integer tagID, IncBMFile incBMFile) {
        this.tagZoneDir = tagZoneDir;
        this.tagID = tagID;
        this.incBMFile = incBMFile;
    }

    public Integer getTagID() {
        return tagID;
    }

    public TagZoneDirectory getTagZoneDir() {
        return tagZoneDir;
    }

    public IncBMFile getIncBMF() {
        return incBMFile;
    }

    public String toRelativePath() {
        return BMFile.toRelativePath(tagZoneDir.getTagHostGroup(), tagZoneDir.getCheckpointName(),
                tagZoneDir.getTagZoneName(), tagID);
    }

    /**
     * The root comes from the directory, and a trailing separator on it is handled by
     * BMFile.toAbsolutePath.
     */
    public String toAbsolutePath() {
        return BMFile.toAbsolutePath(tagZoneDir.getRoot(), tagZoneDir.getTagHostGroup(),
                tagZoneDir.getCheckpointName(), tagZoneDir.getTagZoneName(), tagID);
    }
}
