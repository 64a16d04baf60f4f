/*
 * Wraps android.util.Log so the app logs at five levels under a tag and never passes a null
 * message on.
 */
package com.obvalin.utility;

/**
 * The app's logging, handed on to android.util.Log.
 */
public class Log {

    public static void e(String tag, String message) {
        // String.valueOf turns a null message into the text "null".
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, String.valueOf(message));
    }
}
