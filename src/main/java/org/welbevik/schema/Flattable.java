package org.welbevik.schema;

/**
 * The interface of Tag than can be flatted
 */
public interface Flattable {

    /**
     * flat the Tag to FlatTag
     *
     * @return the FlatTag
     */
    FlatTag flatTag();
}
