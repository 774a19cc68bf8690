/*
 * Checks the Kryo helper end to end: round trips through bytes, slices and Base64 text with and
 * without class data, reads into a narrower class, a header naming the class, maps, unknown
 * classes and multi-object streams. Some tests drive the shared Output and Input directly and
 * reset or detach them afterwards.
 */
package io.cana.cella.common.serialize;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.cana.steam.common.digest.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class KryoTest {

    public static class Node {
        public String name;
        public int count;
        public Node next;
    }

    /** Node with only its name. */
    public static class Narrow {
        public String name;
    }

    private static Node node(String name, int count) {
        Node node = new Node();
        node.name = name;
        node.count = count;
        return node;
    }

    /**
     * Copies data into a zeroed array at offset start with three spare bytes after it; 10 bytes at
     * start 5 give 18 bytes holding them at 5 to 14.
     */
    private static byte[] embed(byte[] data, int start) {
        byte[] larger = new byte[data.length + start + 3];
        System.arraycopy(data, 0, larger, start, data.length);
        return larger;
    }

    @Test
    void withClassRoundTripKeepsCircularReference() {
        Node node = node("a", 1);
        // The self-link checks that shared references survive: the copy's next must be the copy
        // itself.
        node.next = node;

        Node back = Kryo.fromByte(Kryo.toByte(node));
        assertEquals("a", back.name);
        assertSame(back, back.next);

        byte[] data = Kryo.toByteWithClass(node("b", 2));
        Node slice = Kryo.fromByte(embed(data, 5), 5, data.length);
        assertEquals(2, slice.count);

        Node text = Kryo.fromString(Kryo.toString(node("c", 3)));
        assertEquals("c", text.name);
        Node withClass = Kryo.fromString(Kryo.toStringWithClass(node("d", 4)));
        assertEquals(4, withClass.count);

        // A 307200-char name checks that a large value survives the byte round trip intact.
        char[] large = new char[300 * 1024];
        Arrays.fill(large, 'x');
        Node big = Kryo.fromByte(Kryo.toByte(node(new String(large), 5)));
        assertEquals(large.length, big.name.length());
    }

    @Test
    void typedReadSkipsFieldTheReaderLacks() {
        // These bytes hold no class, so every read below names its target type.
        Kryo.getInstance().writeObject(Kryo.getOutput(), node("a", 7));
        byte[] data = Kryo.getOutput().toBytes();
        // Resetting the shared Output keeps these bytes out of later writes.
        Kryo.getOutput().reset();

        // Narrow has only name, so the reader must skip count and next.
        assertEquals("a", Kryo.fromByte(data, Narrow.class).name);

        assertEquals(7, Kryo.fromByte(embed(data, 4), Node.class, 4, data.length).count);
        assertEquals("a", Kryo.fromString(Base64.encode(data), Node.class).name);
    }

    @Test
    void preClassHeaderNamesTheClass() {
        byte[] data = Kryo.toBytePreClass(node("a", 9));
        // The first two bytes give the class name length big-endian; the 44-byte name
        // io.cana.cella.common.serialize.KryoTest$Node gives data[0] 0 and data[1] 44.
        int nameLength = Node.class.getName().getBytes(StandardCharsets.UTF_8).length;
        assertEquals(nameLength, ((data[0] & 0xff) << 8) | (data[1] & 0xff));

        byte[] larger = embed(data, 6);
        Node found = Kryo.fromBytePreClass(larger, 6, data.length);
        assertEquals(9, found.count);
        // Given a class, the read yields Narrow rather than the Node named in the header.
        Narrow given = Kryo.fromBytePreClass(larger, Narrow.class, 6, data.length);
        assertEquals("a", given.name);

        Node text = Kryo.fromBytePreClass(Base64.decode(Kryo.toStringPreClass(node("b", 1))));
        assertEquals("b", text.name);
    }

    @Test
    void preClassMapAndUnknownClass() {
        Map<String, Integer> map = new HashMap<>();
        map.put("x", 1);
        Map<String, Integer> back = Kryo.fromByteToMap(Kryo.toBytePreClass(map));
        // A HashMap comes back as a LinkedHashMap with equal entries.
        assertEquals(LinkedHashMap.class, back.getClass());
        assertEquals(map, back);

        // Hand-built header: length 13 in two bytes, then the name, then one zero byte.
        byte[] name = "no.such.Clazz".getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[name.length + 3];
        data[1] = (byte) name.length;
        System.arraycopy(name, 0, data, 2, name.length);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Kryo.fromBytePreClass(data));
        assertEquals("No class named no.such.Clazz", e.getMessage());
    }

    @Test
    void streamsCarryObjectsInOrder() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Objects written in turn come back in the same order, each as its own type.
        Kryo.getOutput().setOutputStream(out);
        Kryo.toOutputStream(node("a", 1));
        Kryo.toOutputStream("second");
        Kryo.getOutput().setOutputStream(null);

        Kryo.getInput().setInputStream(new ByteArrayInputStream(out.toByteArray()));
        Node first = Kryo.fromInputStream();
        assertEquals("a", first.name);
        assertEquals("second", Kryo.fromInputStream());
        Kryo.getInput().setInputStream(null);
    }
}
