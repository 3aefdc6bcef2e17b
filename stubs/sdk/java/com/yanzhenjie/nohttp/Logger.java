// Stand-in for the NoHttp library (com.yanzhenjie.nohttp): its logger, writing to android.util.Log
// when debug is on.
package com.yanzhenjie.nohttp;

import android.util.Log;

public class Logger {
    private static boolean sDebug = false;
    private static String sTag = "NoHttp";

    private Logger() {
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setTag(String tag) {
        sTag = tag;
    }

    public static void i(String msg) {
        if (sDebug) {
            Log.i(sTag, String.valueOf(msg));
        }
    }
}
