/*
 * Thin wrapper over android.util.Log that writes every message under one tag and can be switched
 * off as a whole. Each level method asks isLoggable first and only then builds the message. Where
 * a Throwable is given, it appends a newline and the stack trace before passing the text to
 * println. Because ENABLED is false, isLoggable, println and getStackTraceString all
 * short-circuit, so every call returns 0 and nothing is written.
 */
package com.obreto.android.util;

import android.util.Log;

public class MyLog {

    public static final String TAG = "Android-Common";
    /**
     * A compile-time constant, so while it is false the Log branches below are dead code.
     * Arguments built at the call site, such as String.format results, are still evaluated.
     */
    public static final boolean ENABLED = false;
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    public static final int ASSERT = Log.ASSERT;

    public static int v(String msg) {
        return isLoggable(VERBOSE) ? println(VERBOSE, msg) : 0;
    }

    public static int v(String msg, Throwable tr) {
        // The ternary builds the concatenation only when isLoggable passes, so stack traces are
        // never rendered for suppressed levels.
        return isLoggable(VERBOSE) ? println(VERBOSE, msg + '\n' + getStackTraceString(tr)) : 0;
    }

    public static int d(String msg) {
        return isLoggable(DEBUG) ? println(DEBUG, msg) : 0;
    }

    public static int d(String msg, Throwable tr) {
        return isLoggable(DEBUG) ? println(DEBUG, msg + '\n' + getStackTraceString(tr)) : 0;
    }

    public static int i(String msg) {
        return isLoggable(INFO) ? println(INFO, msg) : 0;
    }

    public static int i(String msg, Throwable tr) {
        return isLoggable(INFO) ? println(INFO, msg + '\n' + getStackTraceString(tr)) : 0;
    }

    public static int w(String msg) {
        return isLoggable(WARN) ? println(WARN, msg) : 0;
    }

    public static int w(String msg, Throwable tr) {
        return isLoggable(WARN) ? println(WARN, msg + '\n' + getStackTraceString(tr)) : 0;
    }

    public static int w(Throwable tr) {
        return isLoggable(WARN) ? println(WARN, '\n' + getStackTraceString(tr)) : 0;
    }

    public static int e(String msg) {
        return isLoggable(ERROR) ? println(ERROR, msg) : 0;
    }

    public static int e(String msg, Throwable tr) {
        return isLoggable(ERROR) ? println(ERROR, msg + '\n' + getStackTraceString(tr)) : 0;
    }

    public static boolean isLoggable(int prio) {
        return ENABLED && Log.println(prio, TAG, "") == 1;
    }

    public static String getStackTraceString(Throwable tr) {
        if (ENABLED) {
            return Log.getStackTraceString(tr);
        } else {
            return "";
        }
    }

    /**
     * When enabled, returns what Log.println returns, the number of bytes written; otherwise
     * returns 0, the same value the level methods give for a suppressed level.
     */
    public static int println(int priority, String msg) {
        if (ENABLED) {
            return Log.println(priority, TAG, msg);
        } else {
            return 0;
        }
    }
}
