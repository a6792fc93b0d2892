/*
 * Null checks; isNotBlank also rejects strings that contain only whitespace after trim.
 */
package com.solbedex.dockermanagement.lic.utils;

public class StringUtil {

    public static boolean isNotBlank(String str) {
        return str != null && !str.trim().isEmpty();
    }

    public static boolean isNotNull(Object obj) {
        return obj != null;
    }
}
