// Stand-in for the Toutiao AppLog SDK (com.ss.android.common.applog): keeps the config and the
// resumed state with counts in public static fields a test can read; nothing is sent.
package com.ss.android.common.applog;

import android.content.Context;

public class TeaAgent {
    public static TeaConfig config;
    public static boolean resumed;
    public static int resumeCount;
    public static int pauseCount;

    private TeaAgent() {
    }

    public static void init(TeaConfig teaConfig) {
        config = teaConfig;
    }

    public static void onResume(Context context) {
        resumed = true;
        resumeCount++;
    }

    public static void onPause(Context context) {
        resumed = false;
        pauseCount++;
    }
}
