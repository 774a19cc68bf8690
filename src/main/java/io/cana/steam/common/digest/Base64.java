/*
 * Converts byte arrays to standard Base64 text and back using the JDK encoder and decoder.
 */
package io.cana.steam.common.digest;

/**
 * 标准 Base64 文本与 byte 互转.
 */
public class Base64 {

    public static String encode(final byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(final String str) {
        return java.util.Base64.getDecoder().decode(str);
    }
}
