/*
 * Converts objects, collections and maps to protostuff bytes and back, with Base64 string variants
 * layered over the byte methods. Every write path borrows the calling thread's LinkedBuffer
 * through getBuffer and clears it in a finally block, so nothing carries over between calls on one
 * thread. Schemas for element, key, value and object classes come from a shared map that getSchema
 * fills lazily. Reading builds an empty message from the schema and merges the bytes into it; the
 * string readers only Base64-decode first.
 */
package io.cana.cella.common.serialize;

import io.cana.steam.common.digest.Base64;
import io.cana.steam.common.utils.StringUtil;
import io.protostuff.LinkedBuffer;
import io.protostuff.MessageCollectionSchema;
import io.protostuff.MessageMapSchema;
import io.protostuff.ProtostuffIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * protobuf 和 byte 来回转换.
 */
public class Protostuff {

    // 核心模块
    public static class Inner {
        /**
         * One buffer per thread, since a LinkedBuffer is written in place and cannot serve two
         * serializations at once.
         */
        private static final ThreadLocal<LinkedBuffer> BUFFER;

        /**
         * Read and written from many threads, hence a ConcurrentHashMap.
         */
        private static final Map<Class<?>, Schema<?>> SCHEMA_CACHE;

        static {
            // Each thread lazily gets its own buffer of 1024 * 1024 = 1,048,576 bytes, which stays
            // with that thread.
            BUFFER = ThreadLocal.withInitial(() -> LinkedBuffer.allocate(1024 * 1024));
            SCHEMA_CACHE = new ConcurrentHashMap<>();
        }

        @SuppressWarnings("unchecked")
        private static <T> Schema<T> getSchema(final Class<T> clazz) {
            // If two threads miss at the same time, both reach RuntimeSchema and the later put
            // just replaces the entry.
            Schema<T> schema = (Schema<T>) SCHEMA_CACHE.get(clazz);
            if (Objects.isNull(schema)) {
                // 这个schema通过RuntimeSchema进行懒创建并缓存
                // 所以可以一直调用RuntimeSchema.getSchema(),这个方法是线程安全的
                schema = RuntimeSchema.getSchema(clazz);
                // ConcurrentHashMap rejects null values, so only a non-null schema is stored.
                if (Objects.nonNull(schema)) SCHEMA_CACHE.put(clazz, schema);
            }
            return schema;
        }
    }

    /**
     * Callers that write into this buffer must clear it afterwards, as every serializer below
     * does.
     */
    public static LinkedBuffer getBuffer(){
        return Inner.BUFFER.get();
    }

    // ###########Collection Map 转 byte##############

    public static byte[] collection2Byte(final Collection<String> list) {
        return collection2Byte(list, String.class);
    }

    public static <E> byte[] collection2Byte(final Collection<E> list, final Class<E> ele) {
        // The collection schema wraps the element schema, so each element is written with the
        // schema of ele.
        final MessageCollectionSchema<E> schema = new MessageCollectionSchema<>(Inner.getSchema(ele));
        try {
            return ProtostuffIOUtil.toByteArray(list, schema, getBuffer());
        } finally {
            // getBuffer returns the same thread-local instance used above, so this resets exactly
            // the buffer just written, even when toByteArray throws.
            getBuffer().clear();
        }
    }

    public static String collection2String(final Collection<String> list) {
        return Base64.encode(collection2Byte(list));
    }

    public static <E> String collection2String(final Collection<E> list, final Class<E> ele) {
        return Base64.encode(collection2Byte(list, ele));
    }

    public static <V> byte[] map2Byte(final Map<String, V> map, Class<V> value) {
        return map2Byte(map, String.class, value);
    }

    public static <K, V> byte[] map2Byte(final Map<K, V> map, Class<K> key, Class<V> value) {
        // Keys and values are written with separate schemas, both taken from the shared cache.
        final MessageMapSchema<K, V> schema = new MessageMapSchema<>(Inner.getSchema(key), Inner.getSchema(value));
        try {
            return ProtostuffIOUtil.toByteArray(map, schema, getBuffer());
        } finally {
            getBuffer().clear();
        }
    }

    public static <V> String map2String(final Map<String, V> map, Class<V> value) {
        return Base64.encode(map2Byte(map, String.class, value));
    }

    public static <K, V> String map2String(final Map<K, V> map, Class<K> key, Class<V> value) {
        return Base64.encode(map2Byte(map, key, value));
    }

    public static <T> byte[] toByte(final T obj) {
        try {
            // The runtime class is used, so a subclass instance is written with its own schema; a
            // null obj throws NullPointerException here, and the finally block still runs.
            @SuppressWarnings("unchecked") final Class<T> clazz = (Class<T>) obj.getClass();
            return ProtostuffIOUtil.toByteArray(obj, Inner.getSchema(clazz), getBuffer());
        } finally {
            getBuffer().clear();
        }
    }

    // ###########Byte 转 Collection Map ##############

    public static Collection<String> byte2Collection(final byte[] data) {
        return byte2Collection(data, String.class);
    }

    /**
     * 反序列化
     *
     * @param data 待反序列化数
     * @param <E>  类型
     * @return 泛型对象
     */
    public static <E> Collection<E> byte2Collection(final byte[] data, Class<E> ele) {
        final MessageCollectionSchema<E> schema = new MessageCollectionSchema<>(Inner.getSchema(ele));
        // newMessage gives an empty collection that mergeFrom fills; empty data leaves it empty
        // rather than returning null.
        final Collection<E> list = schema.newMessage();
        ProtostuffIOUtil.mergeFrom(data, list, schema);
        return list;
    }

    public static Collection<String> string2Collection(final String data) {
        return byte2Collection(Base64.decode(data), String.class);
    }

    public static <E> Collection<E> string2Collection(final String data, Class<E> ele) {
        return byte2Collection(Base64.decode(data), ele);
    }

    public static Map<String, String> byte2Map(final byte[] data) {
        return byte2Map(data, String.class, String.class);
    }

    public static <V> Map<String, V> byte2Map(final byte[] data, Class<V> value) {
        return byte2Map(data, String.class, value);
    }

    public static <K, V> Map<K, V> byte2Map(final byte[] data, final Class<K> key, final Class<V> value) {
        MessageMapSchema<K, V> schema = new MessageMapSchema<>(Inner.getSchema(key), Inner.getSchema(value));
        // Same pattern as collections: an empty map from the schema, then the decoded entries
        // merged into it.
        Map<K, V> map = schema.newMessage();
        ProtostuffIOUtil.mergeFrom(data, map, schema);
        return map;
    }

    public static <V> Map<String, V> string2Map(final String data, Class<V> value) {
        return byte2Map(Base64.decode(data), String.class, value);
    }

    public static <K, V> Map<K, V> string2Map(final String data, final Class<K> key, final Class<V> value) {
        return byte2Map(Base64.decode(data), key, value);
    }

    public static <T> T fromString(final String str, final Class<T> clazz) {
        // Blank input returns null instead of an object with default fields.
        if (StringUtil.isBlank(str)) {
            return null;
        }
        final Schema<T> schema = Inner.getSchema(clazz);
        T obj = schema.newMessage();
        ProtostuffIOUtil.mergeFrom(Base64.decode(str), obj, schema);
        return obj;
    }

    public static <T> T fromByte(final byte[] data, final Class<T> clazz) {
        // Null or zero-length data returns null rather than an instance with default fields.
        if (null == data || data.length == 0) {
            return null;
        }
        final Schema<T> schema = Inner.getSchema(clazz);
        T obj = schema.newMessage();
        ProtostuffIOUtil.mergeFrom(data, obj, schema);
        return obj;
    }

    public static <T> T fromByte(final byte[] data, int offset, int length, final Class<T> clazz) {
        // Only the whole array is checked here; offset and length go to mergeFrom unchanged, so a
        // zero length inside a non-empty array yields an empty message.
        if (null == data || data.length == 0) {
            return null;
        }
        final Schema<T> schema = Inner.getSchema(clazz);
        T obj = schema.newMessage();
        ProtostuffIOUtil.mergeFrom(data, offset, length, obj, schema);
        return obj;
    }
}
