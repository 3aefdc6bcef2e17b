// Stand-in for the Weibo SDK (com.sina.weibo.sdk.share): hands a message to the Weibo client as an
// ACTION_SEND Intent (text, title and url as extras).
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.BaseMediaObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private static final String TAG = "WbShareHandler";
    private final Activity activity;
    private String appKey;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public void registerApp() {
        appKey = WbSdk.authInfo != null ? WbSdk.authInfo.getAppKey() : null;
    }

    /**
     * onlyClient and message.imageObject are ignored, so no image is shared and nothing falls back
     * to a web page when no Weibo client is installed, unlike the Weibo SDK.
     */
    public void shareMessage(WeiboMultiMessage message, boolean onlyClient) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(WbSdk.WEIBO_PACKAGE);
        intent.setType("text/plain");
        StringBuilder text = new StringBuilder();
        if (message.textObject != null && message.textObject.text != null) {
            text.append(message.textObject.text);
        }
        BaseMediaObject media = message.mediaObject;
        if (media != null) {
            if (media.title != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, media.title);
            }
            if (text.length() == 0 && media.description != null) {
                text.append(media.description);
            }
            if (media.actionUrl != null) {
                text.append(text.length() > 0 ? " " : "").append(media.actionUrl);
            }
        }
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (appKey != null) {
            intent.putExtra("appKey", appKey);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No Weibo client to share with", e);
        }
    }
}
