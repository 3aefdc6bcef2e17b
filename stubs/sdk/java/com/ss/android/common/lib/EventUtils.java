// Stand-in for the Toutiao AppLog SDK's events (com.ss.android.common.lib): keeps the last register
// and purchase events in public static fields a test can read; nothing is sent.
package com.ss.android.common.lib;

public class EventUtils {
    public static String registerMethod;
    public static boolean registerSuccess;
    public static int registerCount;
    public static String purchaseType;
    public static String purchaseName;
    public static String purchaseId;
    public static int purchaseNum;
    public static String purchaseChannel;
    public static String purchaseCurrency;
    public static boolean purchaseSuccess;
    public static int purchaseAmount;
    public static int purchaseCount;

    private EventUtils() {
    }

    public static void setRegister(String method, boolean success) {
        registerMethod = method;
        registerSuccess = success;
        registerCount++;
    }

    public static void setPurchase(String type, String name, String id, int num, String channel,
                                   String currency, boolean success, int amount) {
        purchaseType = type;
        purchaseName = name;
        purchaseId = id;
        purchaseNum = num;
        purchaseChannel = channel;
        purchaseCurrency = currency;
        purchaseSuccess = success;
        purchaseAmount = amount;
        purchaseCount++;
    }
}
