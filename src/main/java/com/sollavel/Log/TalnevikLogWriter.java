/*
 * Every public method holds the instance lock, so lines from several threads are written whole and
 * a close cannot interleave with a write. The same lock guards the shared SimpleDateFormat.
 * Turning the switch off stops writing but leaves the file open.
 */
package com.sollavel.Log;

import android.os.Environment;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes info lines to logcat and, while the switch is on, appends them with a time stamp to
 * &lt;external storage&gt;/OTALog/TalnevikLog_&lt;file name&gt;.log. The file is opened at the first line
 * after setFileName and stays open until closeFile or the next setFileName.
 */
public class TalnevikLogWriter {
    private static final String TAG = "TalnevikLogWriter";
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private boolean switchFlag = false;
    private String fileName;
    private FileWriter writer;

    public synchronized void i(String tag, String msg) {
        // Always logs to logcat first, whatever the switch or file state.
        Log.i(tag, msg);
        if (!switchFlag || fileName == null) {
            return;
        }
        try {
            // The file opens lazily in append mode, so reusing a name keeps that file's earlier
            // lines.
            if (writer == null) {
                writer = new FileWriter(Environment.getExternalStorageDirectory().toString()
                        + "/OTALog/TalnevikLog_" + fileName + ".log", true);
            }
            writer.write(timeFormat.format(new Date()) + " I/" + tag + ": " + msg + "\n");
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "Cannot write the log file", e);
        }
    }

    public synchronized void setSwitchFlag(boolean on) {
        switchFlag = on;
    }

    public synchronized void setFileName(String name) {
        // Closing first means the next line opens a file under the new name.
        closeFile();
        fileName = name;
    }

    public synchronized void closeFile() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot close the log file", e);
        }
        // Cleared even when close fails, so the next line reopens the file.
        writer = null;
    }
}
