// Stand-in for the LFFSDK game SDK (com.lufeifan.game.LFFSDK): its log helper, through android.util.Log.
package com.lufeifan.game.LFFSDK;

import android.util.Log;

public class LogUtil {
    private LogUtil() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
