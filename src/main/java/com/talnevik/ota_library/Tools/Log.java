/*
 * Forwards info, warning and error lines to android.util.Log with the tag and message unchanged;
 * there is no debug or verbose level.
 */
package com.talnevik.ota_library.Tools;

/**
 * The library's logging: info, warn and error.
 */
public class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
