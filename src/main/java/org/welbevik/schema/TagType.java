package org.welbevik.schema;

/**
 * The type of a tag
 *
 */
public enum TagType {

    /**
     * Each letter equals the second character of the parser's matching prefix, e.g. DYNAMIC and
     * $D.
     */
    BOOLEAN('B'),ENUM('E'),DYNAMIC('D'),RANGE('R'),MARCO('M');

    private char v;

    TagType(char v) {
        this.v = v;
    }

    public char getV() {
        return v;
    }

}
