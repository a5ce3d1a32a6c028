package com.calrorel.utils;

public final class StringUtils {

    /**
     * True when the string holds a character other than white space.
     */
    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
