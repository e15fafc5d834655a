/*
 * Runs a logcat child process on its own thread for as long as the service lives. It reads every
 * line but writes only those that arrive while recording is on and a name is set. Callers steer it
 * through the static setters and can check whether it runs with isServiceRunning. onDestroy kills
 * the process, which ends the read loop and the thread.
 */
package com.sollavel.Log;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Captures logcat while it runs. Each line read is appended to
 * &lt;external storage&gt;/OTALog/Logcat_&lt;file name&gt;.log while the recording flag is on; a new file
 * name starts a new file. The file name and the flag are static, so any instance, started or not, sets
 * them for the running service.
 */
public class BleLogMonitor extends Service {
    private static final String TAG = "BleLogMonitor";
    /**
     * Read by the capture thread on every line, so a change takes effect at the next line logcat
     * prints.
     */
    private static String fileName;
    private static boolean startRecording = false;
    private Thread captureThread;
    private Process logcatProcess;

    public static void setFileName(String name) {
        fileName = name;
    }

    public static void setStartRecoringFlag(boolean start) {
        startRecording = start;
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name among all running services that ActivityManager
        // reports.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated starts of the same instance reuse the running thread instead of starting a
        // second logcat.
        if (captureThread == null) {
            captureThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    capture();
                }
            });
            captureThread.start();
        }
        // Asks the system to recreate the service after killing it. The new instance starts a new
        // capture thread, while the static name and flag keep their values within the process.
        return START_STICKY;
    }

    /**
     * Reads logcat until the process ends (onDestroy ends it).
     */
    private void capture() {
        String openFileName = null;
        FileWriter writer = null;
        try {
            // -v time prefixes each line with its time and level.
            logcatProcess = Runtime.getRuntime().exec("logcat -v time");
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines read while recording is off are dropped, not saved for later, and the pipe
                // keeps draining.
                if (!startRecording || fileName == null) {
                    continue;
                }
                // A changed name closes the old file and opens the new one. The FileWriter
                // appends, so going back to an earlier name adds to its file.
                if (!fileName.equals(openFileName)) {
                    if (writer != null) {
                        writer.close();
                    }
                    openFileName = fileName;
                    writer = new FileWriter(Environment.getExternalStorageDirectory().toString()
                            + "/OTALog/Logcat_" + openFileName + ".log", true);
                }
                writer.write(line + "\n");
                // Flushing each line puts it in the file even if the process is killed later.
                writer.flush();
            }
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            // Any read or write failure, such as a missing OTALog folder, ends capture for this
            // instance.
            Log.e(TAG, "Logcat capture stopped", e);
        }
    }

    @Override
    public void onDestroy() {
        if (logcatProcess != null) {
            logcatProcess.destroy();
        }
        super.onDestroy();
    }
}
