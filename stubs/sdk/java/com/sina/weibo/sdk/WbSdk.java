// Stand-in for the Weibo SDK (com.sina.weibo.sdk): asks the PackageManager whether the Weibo client
// is installed and keeps the AuthInfo it is given.
package com.sina.weibo.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static AuthInfo authInfo;

    private WbSdk() {
    }

    public static boolean isWbInstall(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }
}
