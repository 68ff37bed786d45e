package org.welbevik.schema;

import com.google.common.base.Objects;

/**
 * Base class of tags, including one tagName and one tagType.
 *
 */
public abstract class Tag {

    protected String tagName;

    /**
     * Each Tag will have a type
     */
    protected TagType tagType;

    /**
     * Whether the Tag is kept in memory or not
     */
    protected boolean inMemory;

    public Tag(String name, TagType type, boolean inMemory) {
        this.tagName =  name;
        this.tagType = type;
        this.inMemory = inMemory;
    }

    public String getTagName() {
        return tagName;
    }

    public TagType getTagType() {
        return tagType;
    }

    public boolean isInMemory() {
        return inMemory;
    }

    /**
     * Indicates whether the tag is flattable.<br/>
     * Only tags implementing the {@link Flattable} interface are flattable.
     *
     * @return whether the tag is flattable
     */
    public boolean isFlattable() {
        if (this instanceof Flattable) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(getClass())
                .add("tagName", tagName)
                .add("tagType", tagType)
                .toString();
    }

    /**
     * Equality covers inMemory, tagName and tagType: the same name with a different inMemory flag
     * is a different tag. Subclass fields such as EnumTag items play no part.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(inMemory, tagName, tagType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof rather than getClass, so instances of two different Tag subclasses with equal
        // fields compare equal.
        if (obj instanceof Tag) {
            Tag other = (Tag) obj;
            return Objects.equal(inMemory, other.inMemory) &&
                    Objects.equal(tagName, other.tagName) &&
                    Objects.equal(tagType, other.tagType);
        }
        return false;
    }

}
