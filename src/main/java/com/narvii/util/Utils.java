/*
 * Compares two objects for equality, treating two nulls as equal.
 */
package com.narvii.util;

public class Utils {

    public static boolean isEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
