// Stand-in for the LFFSDK game login/order SDK (com.lufeifan.game.LFFSDK): the game's server is not
// rebuilt; init answers the game url (system property lffsdk.game.url) with uid and token, and
// recharge hands the order id on.
package com.lufeifan.game.LFFSDK;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LFFSdk {
    private static final String TAG = "LFFSdk";
    private static final String DEFAULT_GAME_URL = "https://h5.lufeifan.example/ylyh/index.html";

    private LFFSdk() {
    }

    public static void init(Activity activity, String uid, String token, final SDKLoginListener listener) {
        String base = System.getProperty("lffsdk.game.url", DEFAULT_GAME_URL);
        final String url = base + (base.contains("?") ? "&" : "?")
                + "uid=" + encode(uid) + "&token=" + encode(token);
        LogUtil.d(TAG, "init uid=" + uid);
        new Handler(Looper.getMainLooper()).post(() -> listener.loginGame(url));
    }

    public static void recharge(Context context, int amount, String serverid, String orderid, String custom,
                                SDKOrderListener listener) {
        LogUtil.d(TAG, "recharge " + amount + " on " + serverid + ", order " + orderid + ", custom " + custom);
        listener.order(orderid);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
