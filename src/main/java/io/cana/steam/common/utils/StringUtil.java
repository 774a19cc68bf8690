/*
 * Offers a null-safe test for empty or whitespace-only strings.
 */
package io.cana.steam.common.utils;

public class StringUtil {

    /**
     * null、空串或只含空白时为 true.
     */
    public static boolean isBlank(final String str) {
        return null == str || str.trim().isEmpty();
    }
}
