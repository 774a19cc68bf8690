/*
 * Checks Protostuff round trips of an Item through whole arrays, an offset slice and Base64 text,
 * that null, empty or blank input reads back as null, and that lists and maps of strings or Items
 * come back equal.
 */
package io.cana.cella.common.serialize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.cana.steam.common.digest.Base64;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProtostuffTest {

    /**
     * equals and hashCode compare name and count so rebuilt copies match; both expect a non-null
     * name.
     */
    public static class Item {
        public String name;
        public int count;

        Item() {
        }

        Item(String name, int count) {
            this.name = name;
            this.count = count;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Item && ((Item) o).name.equals(name) && ((Item) o).count == count;
        }

        @Override
        public int hashCode() {
            return name.hashCode() + count;
        }
    }

    @Test
    void objectRoundTrip() {
        byte[] data = Protostuff.toByte(new Item("a", 3));
        assertEquals(new Item("a", 3), Protostuff.fromByte(data, Item.class));

        // Seven spare bytes, five before the data and two after, so the read must use offset 5 and
        // the data length.
        byte[] larger = new byte[data.length + 7];
        System.arraycopy(data, 0, larger, 5, data.length);
        assertEquals(new Item("a", 3), Protostuff.fromByte(larger, 5, data.length, Item.class));
        assertEquals(new Item("a", 3), Protostuff.fromString(Base64.encode(data), Item.class));
    }

    @Test
    void emptyInputGivesNull() {
        assertNull(Protostuff.fromByte(null, Item.class));
        assertNull(Protostuff.fromByte(new byte[0], Item.class));
        // A zero length counts as empty even with a valid array.
        assertNull(Protostuff.fromByte(new byte[0], 0, 0, Item.class));
        // Whitespace-only text is treated as empty too.
        assertNull(Protostuff.fromString(" \t", Item.class));
    }

    @Test
    void collectionsComeBack() {
        List<String> strings = Arrays.asList("x", "y");
        // String lists need no element class; the Item list names Item.class on both sides.
        assertEquals(strings, Protostuff.byte2Collection(Protostuff.collection2Byte(strings)));
        assertEquals(strings, Protostuff.string2Collection(Protostuff.collection2String(strings)));

        List<Item> items = Arrays.asList(new Item("a", 1), new Item("b", 2));
        Collection<Item> back = Protostuff.string2Collection(Protostuff.collection2String(items, Item.class), Item.class);
        assertEquals(items, back);
    }

    @Test
    void mapsComeBack() {
        Map<String, String> strings = Collections.singletonMap("k", "v");
        // The string map passes one class when writing and none when reading, while the Item map
        // names key and value classes both ways.
        assertEquals(strings, Protostuff.byte2Map(Protostuff.map2Byte(strings, String.class)));

        Map<Item, Item> keyed = Collections.singletonMap(new Item("k", 0), new Item("v", 1));
        assertEquals(keyed, Protostuff.string2Map(Protostuff.map2String(keyed, Item.class, Item.class), Item.class, Item.class));
    }
}
