// Stand-in for the Reyun TrackingIO analytics SDK (com.reyun.sdk): keeps what it is told in public
// static fields a test can read; nothing is sent.
package com.reyun.sdk;

import android.content.Context;

public class TrackingIO {
    public static String appKey;
    public static String channelId;
    public static String registeredAccountId;
    public static String loginAccountId;
    public static String paymentStartOrderId;
    public static String paymentOrderId;
    public static String paymentType;
    public static String currency;
    public static float amount;
    public static boolean exited;

    private TrackingIO() {
    }

    public static void initWithKeyAndChannelId(Context context, String appKey, String channelId) {
        TrackingIO.appKey = appKey;
        TrackingIO.channelId = channelId;
        exited = false;
    }

    public static void setRegisterWithAccountID(String accountId) {
        registeredAccountId = accountId;
    }

    public static void setLoginSuccessBusiness(String accountId) {
        loginAccountId = accountId;
    }

    public static void setPaymentStart(String orderId, String payType, String currencyType, float currencyAmount) {
        paymentStartOrderId = orderId;
        paymentType = payType;
        currency = currencyType;
        amount = currencyAmount;
    }

    /**
     * This overwrites the paymentType, currency and amount kept by setPaymentStart, so a test sees
     * only the last call's values, while TrackingIO reports the start and the payment as separate
     * events.
     */
    public static void setPayment(String orderId, String payType, String currencyType, float currencyAmount) {
        paymentOrderId = orderId;
        paymentType = payType;
        currency = currencyType;
        amount = currencyAmount;
    }

    public static void exitSdk() {
        exited = true;
    }
}
