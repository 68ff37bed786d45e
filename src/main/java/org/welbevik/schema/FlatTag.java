/*
 * Read-only holder of a tag's named key, numeric id and in-memory flag, as returned by
 * Flattable.flatTag; EnumTagItem always sets the flag to true.
 */
package org.welbevik.schema;

public class FlatTag {

    private String namedKey;
    private Integer tagID;
    private boolean inMemory;

    public FlatTag(String namedKey, Integer tagID, boolean inMemory) {
        this.namedKey = namedKey;
        this.tagID = tagID;
        this.inMemory = inMemory;
    }

    public Integer getTagID() {
        return tagID;
    }

    public String getNamedKey() {
        return namedKey;
    }

    public boolean isInMemory() {
        return inMemory;
    }
}
