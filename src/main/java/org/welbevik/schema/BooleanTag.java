package org.welbevik.schema;

/**
 * Boolean tag, flatted to one bitmap keyed by the tag name.
 */
public class BooleanTag extends Tag implements Flattable {

    private Integer tagID;

    public BooleanTag(String name, Integer tagID) {
        // Boolean tags are always in memory.
        super(name, TagType.BOOLEAN, true);
        this.tagID = tagID;
    }

    public Integer getTagID() {
        return tagID;
    }

    @Override
    public FlatTag flatTag() {
        // The flat tag keeps this tag's name and ID.
        return new FlatTag(tagName, tagID, inMemory);
    }
}
