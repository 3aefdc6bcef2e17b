/*
 * Static helpers for logging, app and device facts, a stored device id, key-sorted maps, HmacMD5
 * hex signing, soft-keyboard hiding, and bitmap download and PNG encoding. Most lookups catch
 * every exception and return "", so a missing permission, service or value gives an empty string
 * rather than an error. Only getDeviceUDID keeps state, in its own SharedPreferences file.
 */
package com.belsano.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 工具方法：日志、设备信息、签名、图片
 */
public class NBUtils {
    /**
     * Preferences file holding the chosen device id under the key udid.
     */
    private static final String UDID_PREFS = "belsano_udid";

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * 渠道号：manifest的meta-data BELSANO_CHANNEL，没有时为""
     */
    public static String getCHID(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data, so it is checked first;
            // toString lets a numeric value such as 12 come back as "12".
            Object channel = appInfo.metaData == null ? null : appInfo.metaData.get("BELSANO_CHANNEL");
            return channel == null ? "" : channel.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBundleID(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        try {
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 设备唯一标识：首次生成后保存，此后不变
     */
    public static String getDeviceUDID(Context context) {
        // The first call picks an id and commits it; later calls read it back, so the value
        // survives restarts but not a clearing of app data.
        SharedPreferences prefs = context.getSharedPreferences(UDID_PREFS, Context.MODE_PRIVATE);
        String udid = prefs.getString("udid", "");
        if (udid.equals("")) {
            // ANDROID_ID is preferred; a random UUID is used only when that lookup gives "".
            udid = getAndroidId(context);
            if (udid.equals("")) {
                udid = UUID.randomUUID().toString();
            }
            prefs.edit().putString("udid", udid).commit();
        }
        return udid;
    }

    public static long currentTimeStampSec() {
        return System.currentTimeMillis() / 1000;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getImei1(Context context) {
        try {
            // Slot 0 is the first SIM slot and slot 1 the second; missing permission, a null
            // service or a null id all end in "".
            return nonNull(telephony(context).getImei(0));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImei2(Context context) {
        try {
            return nonNull(telephony(context).getImei(1));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMeid(Context context) {
        try {
            return nonNull(telephony(context).getMeid());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPhoneNumber(Context context) {
        try {
            return nonNull(telephony(context).getLine1Number());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getUa(Context context) {
        return nonNull(System.getProperty("http.agent"));
    }

    public static String getMAC(Context context) {
        try {
            // Only the wlan0 interface is read; a missing interface or hidden address gives "".
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // Each byte becomes two lowercase hex digits joined by colons, e.g. {0x0a, 0xff}
                // gives 0a:ff; %02x prints a negative byte in its unsigned form.
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static String getAndroidId(Context context) {
        try {
            return nonNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            return "";
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Copies into a TreeMap so iteration follows String key order, e.g. {b=2, a=1} iterates as
     * a=1, b=2; the input map is left as is, and a null key throws.
     */
    public static Map<String, String> sortMapByKey(Map<String, String> map) {
        return new TreeMap<String, String>(map);
    }

    /**
     * HmacMD5签名，返回小写十六进制；失败时返回""
     */
    public static String HmacMd5(String data, String key) {
        // UTF-8 bytes of key and data go through HmacMD5, and the 16-byte result becomes 32 hex
        // digits; a null argument is caught and gives "".
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void hiddenKeyboard(Activity activity) {
        // Nothing to do when no view has focus, since the window token comes from the focused
        // view.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 下载网络图片，失败返回null
     */
    public static Bitmap returnBitMap(String url) {
        try {
            // Blocking I/O on the calling thread; on Android's main thread this throws
            // NetworkOnMainThreadException, which is caught and gives null.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            InputStream is = conn.getInputStream();
            // decodeStream returns null for data it cannot decode, so null can mean a failed
            // request or a non-image body.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; the bytes are already written
        // out before any recycle.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling frees the pixels, so bmp must not be used afterwards when needRecycle is true.
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
