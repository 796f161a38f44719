// Stand-in for the CA APM (Introscope) agent's string helpers, written from what the extension calls.
package com.wily.util;

public final class StringUtils {

    private StringUtils() {
    }

    /** Replaces every occurrence of target in source. */
    public static String replace(String source, String target, String replacement) {
        return source == null ? null : source.replace(target, replacement == null ? "null" : replacement);
    }

    /** Replaces each of the illegal characters in value by the replacement character. */
    public static String replaceIllegalChars(String value, char[] illegal, char replacement) {
        if (value == null) {
            return null;
        }
        for (char c : illegal) {
            value = value.replace(c, replacement);
        }
        return value;
    }
}
