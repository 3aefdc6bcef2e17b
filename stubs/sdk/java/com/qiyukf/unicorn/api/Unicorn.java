// Stand-in for the QiYu customer-service SDK (com.qiyukf.unicorn.api): keeps what it is given in
// public static fields a test can read; the chat UI is the service's own, so nothing is started.
package com.qiyukf.unicorn.api;

import android.content.Context;

public class Unicorn {
    public static String appKey;
    public static YSFOptions options;
    public static UnicornImageLoader imageLoader;
    public static YSFUserInfo userInfo;
    public static UnreadCountChangeListener unreadListener;
    public static String lastTitle;
    public static ConsultSource lastSource;
    public static int clearCacheCount;

    private Unicorn() {
    }

    public static boolean init(Context context, String appKey, YSFOptions options, UnicornImageLoader imageLoader) {
        Unicorn.appKey = appKey;
        Unicorn.options = options;
        Unicorn.imageLoader = imageLoader;
        return isServiceAvailable();
    }

    public static boolean isServiceAvailable() {
        return appKey != null && !appKey.isEmpty();
    }

    public static void setUserInfo(YSFUserInfo info) {
        userInfo = info;
    }

    public static void logout() {
        userInfo = null;
    }

    public static void clearCache() {
        clearCacheCount++;
    }

    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean register) {
        if (register) {
            unreadListener = listener;
        } else if (unreadListener == listener) {
            unreadListener = null;
        }
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        lastTitle = title;
        lastSource = source;
    }
}
