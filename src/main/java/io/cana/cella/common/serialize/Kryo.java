/*
 * Wraps the Kryo library with one engine and one pair of reusable 256 KB buffers per thread. Each
 * write method serializes into the thread's Output, copies the written bytes out and rewinds the
 * buffer in a finally block. Each read method points the thread's Input at the caller's bytes,
 * reads, then resets it. Two layouts exist: Kryo's own class-and-object encoding, and a "PreClass"
 * layout that puts a 2-byte big-endian name length and the UTF-8 class name in front of object
 * data written without class info. The Base64 string methods wrap the byte forms.
 */
package io.cana.cella.common.serialize;

import com.esotericsoftware.kryo.SerializerFactory;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import io.cana.steam.common.digest.Base64;
import io.cana.steam.common.kind.ClassCache;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Kryo {
    private static final Logger log = LoggerFactory.getLogger(Kryo.class);
    public static class Inner {
        /**
         * Kryo instances are not thread-safe, so each thread lazily builds and configures its own
         * engine the first time it asks for one.
         */
        private static final ThreadLocal<com.esotericsoftware.kryo.Kryo> KRYOS = ThreadLocal.withInitial(() -> {
            com.esotericsoftware.kryo.Kryo kryo = new com.esotericsoftware.kryo.Kryo();
            //共享所有类引用以实现循环引用
            kryo.setReferences(true);
            //不强制要求注册类，否则无法序列化和反序列化未知类型
            kryo.setRegistrationRequired(false);
            // The compatible field serializer writes field names with the data, so a reader
            // matches fields by name instead of by position.
            SerializerFactory.CompatibleFieldSerializerFactory defaultFactory = new SerializerFactory.CompatibleFieldSerializerFactory();
            //读取时跳过未知字段，兼容字段增减
            defaultFactory.getConfig().setReadUnknownFieldData(true);
            kryo.setDefaultSerializer(defaultFactory);
            return kryo;
        });
        private static final ThreadLocal<Input> INPUTS = ThreadLocal.withInitial(() -> new Input(256 * 1024));
        /**
         * The output starts at 256 KB, and a maximum of -1 lets it grow without limit for larger
         * objects.
         */
        private static final ThreadLocal<Output> OUTPUTS = ThreadLocal.withInitial(() -> new Output(256 * 1024, -1));
    }

    public static com.esotericsoftware.kryo.Kryo getInstance() {
        return Inner.KRYOS.get();
    }

    public static Input getInput() {
        return Inner.INPUTS.get();
    }

    public static Output getOutput() {
        return Inner.OUTPUTS.get();
    }

    public static <T> String toString(T obj) {
        return Base64.encode(toByte(obj));
    }

    public static <T> String toStringPreClass(T obj) {
        return Base64.encode(toBytePreClass(obj));
    }

    public static <T> String toStringWithClass(T obj) {
        return Base64.encode(toByteWithClass(obj));
    }

    public static <T> byte[] toByte(T obj) {
        Output output = getOutput();
        try {
            getInstance().writeClassAndObject(output, obj);
            // toBytes copies only the written range; the finally reset rewinds the shared buffer
            // to zero even when writing throws.
            return output.toBytes();
        } finally {
            output.reset();
        }
    }

    public static <T> byte[] toBytePreClass(T obj) {
        byte[] name = obj.getClass().getName().getBytes(StandardCharsets.UTF_8);
        Output output = getOutput();
        //前两个字节为类名长度，随后是类名，再之后是对象数据
        output.setPosition(name.length + 2);
        try {
            getInstance().writeObject(output, obj);
            byte[] result = output.toBytes();
            result[0] = (byte) (name.length >> 8);
            result[1] = (byte) (name.length);
            System.arraycopy(name, 0, result, 2, name.length);
            return result;
        } finally {
            output.reset();
        }
    }

    public static <T> byte[] toByteWithClass(T obj) {
        Output output = getOutput();
        try {
            getInstance().writeClassAndObject(output, obj);
            return output.toBytes();
        } finally {
            output.reset();
        }
    }

    public static void toOutputStream(Object obj) {
        Output output = getOutput();
        try {
            getInstance().writeClassAndObject(output, obj);
            output.flush();
        } finally {
            output.reset();
        }
    }

    public static <T> T fromString(String str) {
        return fromByte(Base64.decode(str));
    }

    public static <T> T fromString(String str, Class<T> clazz) {
        return fromByte(Base64.decode(str), clazz);
    }

    public static <T> T fromByte(byte[] data) {
        Input input = getInput();
        input.setBuffer(data);
        try {
            // The cast is unchecked, so a type mismatch only surfaces as a ClassCastException at
            // the caller.
            return (T) getInstance().readClassAndObject(input);
        } finally {
            input.reset();
        }
    }

    public static <T> T fromByte(byte[] data, Class<T> clazz) {
        Input input = getInput();
        input.setBuffer(data);
        try {
            // readObject expects data written without class info, such as a PreClass payload, not
            // the output of toByte.
            return getInstance().readObject(input, clazz);
        } finally {
            input.reset();
        }
    }

    public static <T> T fromByte(byte[] data, int start, int size) {
        Input input = getInput();
        // Only size bytes starting at start are read, so one record can be taken from inside a
        // larger array.
        input.setBuffer(data, start, size);
        try {
            return (T) getInstance().readClassAndObject(input);
        } finally {
            input.reset();
        }
    }

    public static <T> T fromByte(byte[] data, Class<T> clazz, int start, int size) {
        Input input = getInput();
        input.setBuffer(data, start, size);
        try {
            return getInstance().readObject(input, clazz);
        } finally {
            input.reset();
        }
    }

    public static <T> T fromByteToMap(byte[] data) {
        // The stored class name is ignored and the payload is read as a LinkedHashMap.
        return fromBytePreClass(data, LinkedHashMap.class);
    }

    public static <T> T fromBytePreClass(byte[] data) {
        return fromBytePreClass(data, null);
    }

    public static <T> T fromBytePreClass(byte[] data, Class<?> clazz) {
        return fromBytePreClass(data, clazz, 0, data.length);
    }

    public static <T> T fromBytePreClass(byte[] data, int start, int size) {
        return fromBytePreClass(data, null, start, size);
    }

    public static <T> T fromBytePreClass(byte[] data, Class<?> clazz, int start, int size) {
        Input input = getInput();
        // Reads the big-endian length and moves start past the header, so header bytes 0x01 and
        // 0x02 give 258.
        int nameLength = (data[start++] & 0xff) << 8;
        nameLength += (data[start++] & 0xff);
        // The payload begins after the name, and the header's 2 + nameLength bytes are taken off
        // size.
        input.setBuffer(data, start + nameLength, size - 2 - nameLength);
        if (null == clazz) {
            // The stored name is looked up only when the caller gave no class.
            clazz = ClassCache.find(new String(data, start, nameLength, StandardCharsets.UTF_8));
        }
        try {
            return (T) getInstance().readObject(input, clazz);
        } finally {
            input.reset();
        }
    }

    public static <T> T fromInputStream() {
        Input input = getInput();
        // This reads from whatever the thread's Input currently holds and does not reset it, so
        // its position advances across calls.
        return (T) getInstance().readClassAndObject(input);
    }
}
