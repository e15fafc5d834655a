package com.talnevik.ota_library.Tools;

/**
 * The library's logging: a = info, b = warn, c = error.
 */
public class Log {

    public static void a(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void b(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void c(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
