/*
 * Each call goes to logcat first. Once DemoCache holds a context, it also appends a timestamped
 * line and the stack trace to the file; before that, logcat is the only record.
 */
package com.belvorix.base.util.log;

import android.util.Log;

import com.belvorix.DemoCache;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Crash log: caught exceptions are appended to crash.log in the app's files folder.
 */
public class CTLog {

    public static void writeCrashLogToFile(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
        // Without a context there is no files folder to write to, so the message stays in logcat
        // only.
        if (DemoCache.getContext() == null) {
            return;
        }
        File file = new File(DemoCache.getContext().getFilesDir(), "crash.log");
        // The true flag appends rather than overwrites; try-with-resources closes the writer even
        // if printing throws.
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                    + " " + tag + ": " + msg);
            if (e != null) {
                e.printStackTrace(out);
            }
        } catch (IOException io) {
            // A failed write is only logged, so recording a crash can't raise a second exception.
            Log.e(tag, "crash log not written", io);
        }
    }
}
