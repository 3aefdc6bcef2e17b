/*
 * Opens the server's phone-binding page in a full-screen dialog WebView, with uid and token
 * URL-encoded into the query. The page's navigations load normally until one ends with a fixed
 * success marker. Then the dialog closes, that navigation is swallowed and 307 is reported.
 */
package com.belsano.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtils;
import com.belsano.manifest.R;

import java.net.URLEncoder;

/**
 * 绑定手机（SDK界面版）：显示服务端的绑定手机页面，绑定成功返回307
 */
@SuppressLint("SetJavaScriptEnabled")
public class NBBindPhone {
    private static final String TAG = "NBBindPhone";
    private Activity mContext;
    private Dialog mDialog;

    public NBBindPhone(Activity context) {
        mContext = context;
    }

    public void start(String uid, String token, final NBResult nbResult) {
        NBUtils.log(TAG, "start:" + uid);
        mDialog = new Dialog(mContext, R.style.FullScreen);
        mDialog.setContentView(R.layout.nbbindphone_webview);
        WebView webview = (WebView) mDialog.findViewById(R.id.nbbindphone_webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the suffix is compared, so the marker counts on any host or path. Returning
                // true keeps the WebView from loading it.
                if (url.endsWith("belsano_e9jGvY8C_success")) {
                    mDialog.dismiss();
                    nbResult.onResult(307, NBResult.DEFAULT_RESULT);
                    return true;
                }
                return false;
            }
        });
        // The dialog is shown before loadUrl, so an encoding failure can dismiss it.
        mDialog.show();
        try {
            webview.loadUrl(PassportConst.SDK_HOST + "/passport/mobile/bind-page?uid=" + URLEncoder.encode(uid, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8"));
        } catch (Exception e) {
            // On failure the dialog closes and nbResult is not called.
            mDialog.dismiss();
        }
    }
}
