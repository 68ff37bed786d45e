/*
 * Groups the items of one enum tag by item name; items come in through addItems or addItem and are
 * read back by lookup or by iteration.
 */
package org.welbevik.schema;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EnumTag extends Tag implements Iterable<EnumTagItem>{

    private Map<String, EnumTagItem> items;

    public EnumTag(String name) {
        super(name, TagType.ENUM, true);
    }

    public EnumTag(String name, boolean inMemory) {
        super(name, TagType.ENUM, inMemory);
    }

    public void addItems(String... items) {
        for (String itemName : items) {
            EnumTagItem item = new EnumTagItem(tagName, itemName);
            this.addItem(item);
        }
    }

    public void addItem(EnumTagItem item) {
        // The map is created only on the first add, so getItemsMap returns null until then and
        // iterator falls back to an empty iterator.
        if (items == null) {
            items = new HashMap<>();
        }
        String itemName = item.getTagItem();
        // The first item with a given name is kept; a later item with the same name is dropped
        // rather than replacing it.
        if (!items.containsKey(itemName)) {
            items.put(itemName, item);
        }
    }

    public Map<String, EnumTagItem> getItemsMap() {
        return items;
    }

    /**
     * For example, tag color with item red gives color:red, while an unknown item or an empty tag
     * gives null.
     */
    public String getNamedKey(String tagValue) {
        if (items != null) {
            EnumTagItem enumTagItem = items.get(tagValue);
            if (enumTagItem != null) {
                return EnumTagItem.getNamedKey(getTagName(), tagValue);
            }
        }
        return null;
    }

    @Override
    public Iterator<EnumTagItem> iterator() {
        if (items == null) {
            return Collections.emptyIterator();
        }
        return items.values().iterator();
    }
}
