/*
 * Describes one item of an enum tag by group name, item name and numeric id, and turns it into a
 * FlatTag keyed group:item once a real id has been set.
 */
package org.welbevik.schema;

/**
 * Tag item of enum tag
 *
 */
public class EnumTagItem implements Flattable {

    private String tagGroup;
    private String tagItem;
    private Integer itemID;

    public EnumTagItem(String tagGroup, String tagItem) {
        this.tagGroup = tagGroup;
        this.tagItem = tagItem;
        // -1 marks an item that has no id yet; flatTag returns null for such an item.
        this.itemID = -1;
    }

    public EnumTagItem(String tagGroup, String tagItem, Integer id) {
        this.tagGroup = tagGroup;
        this.tagItem = tagItem;
        this.itemID = id;
    }

    public String getTagItem() {
        return tagItem;
    }

    public Integer getItemID() {
        return itemID;
    }

    public void setItemID(Integer itemID) {
        this.itemID = itemID;
    }

    @Override
    public String toString() {
        return tagItem + ':' + itemID;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((itemID == null) ? 0 : itemID.hashCode());
        result = prime * result + ((tagItem == null) ? 0 : tagItem.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        EnumTagItem other = (EnumTagItem) obj;
        if (itemID == null) {
            if (other.itemID != null) {
                return false;
            }
        } else if (!itemID.equals(other.itemID)) {
            return false;
        }
        if (tagItem == null) {
            if (other.tagItem != null) {
                return false;
            }
        } else if (!tagItem.equals(other.tagItem)) {
            return false;
        }
        return true;
    }

    @Override
    public FlatTag flatTag() {
        // itemID is unboxed for the comparison with -1, so it must not be null when this runs.
        if (this.itemID == -1) {
            return null;
        }
        return new FlatTag(getNamedKey(tagGroup, tagItem), itemID, true);
    }

    /**
     * Joins the two parts with a colon, so color and red give color:red; EnumTag.getNamedKey
     * builds the same key.
     */
    public static String getNamedKey(String tagName, String item) {
        return tagName + ':' + item;
    }
}
