// Stand-in for the LFFSDK game SDK (com.lufeifan.game.LFFSDK): string values kept in SharedPreferences.
package com.lufeifan.game.LFFSDK;

import android.content.Context;

public class SharedPrefsUtil {
    private SharedPrefsUtil() {
    }

    public static void putValue(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getValue(Context context, String file, String key, String defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
