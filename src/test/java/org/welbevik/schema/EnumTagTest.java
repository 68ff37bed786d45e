package org.welbevik.schema;

import static org.junit.Assert.fail;

import org.junit.Test;

/** Iterating the items of an EnumTag, as a tag zone flattens its tags. */
public class EnumTagTest {

    @Test
    public void enumTagWithoutItemsIteratesNothing() {
        // An EnumTag given only a name has no items to yield.
        for (EnumTagItem item : new EnumTag("gender")) {
            fail("item " + item);
        }
    }
}
