/*
 * Blank check that treats whitespace-only text as empty.
 */
package com.minonix.iportal.util;

public class StringUtil {

    /** true for null, "" and text of blanks only */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
