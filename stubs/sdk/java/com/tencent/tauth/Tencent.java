// Stand-in for the Tencent QQ open SDK (com.tencent.tauth): shareToQQ hands the share params to the
// QQ client as an ACTION_SEND Intent; onComplete means the client took it, onError that there is none.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public String getAppId() {
        return appId;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(QQ_PACKAGE);
        intent.setType("text/plain");
        intent.putExtras(params);
        intent.putExtra("appId", appId);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(new UiError(-1, "QQ is not installed", e.getMessage()));
            }
            return;
        }
        if (listener != null) {
            listener.onComplete(params);
        }
    }
}
