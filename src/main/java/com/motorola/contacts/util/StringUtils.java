package com.motorola.contacts.util;

/**
 * Null-safe string checks.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Two nulls are equal; a null and a string are not.
     */
    public static boolean areEqual(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }
}
