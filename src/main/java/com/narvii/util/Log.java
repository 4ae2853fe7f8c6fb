/*
 * Writes info messages to Android's log under one fixed tag.
 */
package com.narvii.util;

public class Log {

    private static final String TAG = "narvii";

    public static boolean I = true;

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }
}
