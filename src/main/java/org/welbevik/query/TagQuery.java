/*
 * Base of queries on a single tag, identified by tag name and tag type; two instances are equal
 * and hash alike when both name and type match, compared null-safely, whatever their weight or
 * filter.
 */
package org.welbevik.query;

import com.google.common.base.Objects;

import org.welbevik.schema.TagType;

public abstract class TagQuery extends TQuery {

    private String tagName;
    private TagType tagType;

    public TagQuery(String tagName, TagType tagType) {
        this.tagName = tagName;
        this.tagType = tagType;
    }

    public String getTagName() {
        return tagName;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tagName, tagType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof accepts any TagQuery subclass, so queries of different kinds on the same tag
        // compare equal.
        if (obj instanceof TagQuery) {
            TagQuery other = (TagQuery) obj;
            return Objects.equal(tagName, other.tagName) && Objects.equal(tagType, other.tagType);
        }
        return false;
    }
}
