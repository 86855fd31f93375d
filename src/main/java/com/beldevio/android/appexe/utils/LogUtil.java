/*
 * Thin wrappers over android.util.Log. Several names (trace and verbose, log and debug, and the
 * Throwable-only error forms) make the same call at the same level, so picking one over another
 * changes nothing in the output.
 */
package com.beldevio.android.appexe.utils;

import android.util.Log;

/**
 * The app's log calls; each hands on to android.util.Log under the tag given (or "AppExe" for
 * the exception-only calls).
 */
public class LogUtil {
    private static final String TAG = "AppExe";

    public static void verbose(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so a null message is still
        // logged.
        Log.v(tag, String.valueOf(message));
    }

    public static void trace(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void warn(Throwable e) {
        // Logs the Throwable's stack trace at warning level with no message text.
        Log.w(TAG, e);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, String.valueOf(message), e);
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void exception(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logFileError(Throwable e) {
        // Same as logException, with "file error: " before the Throwable's text.
        Log.e(TAG, "file error: " + e, e);
    }

    public static void printStackTrace(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
