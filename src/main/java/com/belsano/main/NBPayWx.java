/*
 * Runs one weixin web payment. start posts the order id, goods name and amount to the order-info
 * endpoint, reads data.pay_url from the reply and opens it in a full-screen WebView dialog. The
 * WebView client checks each navigation: weixin: links go to the system as an ACTION_VIEW intent,
 * and URLs ending in the success or fail markers close the dialog and report 304 or 305 to the
 * caller's NBResult. The close button reports 306. The dialog is built on first use and reused by
 * later calls, and the shared NBLoading spinner is shown before each request or page load and
 * hidden on reply, page finish or load error.
 */
package com.belsano.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtils;
import com.belsano.manifest.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
class NBPayWx {
    private final String TAG = "NBAliWx";
    private Activity mContext;
    /**
     * Created by the first webviewShow and kept for later calls; the WebView callbacks and the
     * close button dismiss it but never set it back to null.
     */
    private Dialog mPayDialog;

    protected NBPayWx(Activity p_context) {
        mContext = p_context;
    }

    protected void start(NBPayInfo payInfo, JSONObject sdkPayInfo, final NBResult nbpayResult) {

        NBUtils.log(TAG, this.getClass().getName() + "开始:" + sdkPayInfo.optString("sdk_order_id"));

        NBLoading.getInstance().setLable("加载中...").show();

        Map<String, String> extParams = new HashMap<>();
        extParams.put("sdk_order_id", sdkPayInfo.optString("sdk_order_id"));
        extParams.put("goods_name", payInfo.getGoodsName());
        // In ConstNB.DEBUG builds the amount sent is the string "1" instead of the server order's
        // sdk_order_amount.
        extParams.put("order_amount", ConstNB.DEBUG ? "1" : sdkPayInfo.optString("sdk_order_amount"));

        // getCommonReqParams builds the posted map from these extra fields.
        Map<String, String> reqParams = NBHTTP.getCommonReqParams(extParams);

        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/pf/weixin/order-info", reqParams, new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                NBLoading.getInstance().hide();
                // The reply must carry a data object, since optJSONObject returns null without
                // one; a missing pay_url becomes an empty string, which is still passed on.
                String url = result.optJSONObject("data").optString("pay_url");
                webviewShow(url, nbpayResult);
            }

            @Override
            public void onFailed(JSONObject result) {
                NBLoading.getInstance().hide();
                Toast.makeText(mContext, "下单失败，请稍候再试", Toast.LENGTH_SHORT).show();
                // Order creation failures report 305, the same code the payment page's fail marker
                // produces.
                nbpayResult.onResult(305, NBResult.DEFAULT_RESULT);
            }
        });
    }

    private void webviewShow(String url, final NBResult nbpayResult) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // A new view tree and WebView are inflated on every call, even when the dialog itself is
        // reused.
        View payView = inflater.inflate(R.layout.nbpay_webview, null);
        WebView webview = (WebView) payView.findViewById(R.id.nbpay_webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean flag = true;

                // Returning true for weixin: links keeps the WebView from loading them itself; if
                // no activity takes the intent, the exception is swallowed and the page stays
                // open.
                if (url.startsWith("weixin:")) {
                    try {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                } else if (url.endsWith("belsano_e9jGvY8C_success")) {
                    // The marker is matched as a URL suffix; the dialog is dismissed before 304 is
                    // reported, and returning true stops the WebView from loading the marker URL.
                    NBUtils.log(TAG, "belsano_e9jGvY8C_success");
                    mPayDialog.dismiss();
                    nbpayResult.onResult(304, NBResult.DEFAULT_RESULT);
                } else if (url.endsWith("belsano_e9jGvY8C_fail")) {
                    mPayDialog.dismiss();
                    nbpayResult.onResult(305, NBResult.DEFAULT_RESULT);
                } else {
                    // Any other URL gets the default WebViewClient answer, which lets the WebView
                    // load it.
                    flag = super.shouldOverrideUrlLoading(view, url);
                }
                return flag;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error only hides the spinner; no result is sent, so the user leaves
                // through the close button, which reports 306.
                NBLoading.getInstance().hide();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                NBLoading.getInstance().hide();
            }
        });
        payView.findViewById(R.id.nbpay_webview_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPayDialog.dismiss();
                // Closing by hand reports 306 whatever state the payment page reached.
                nbpayResult.onResult(306, NBResult.DEFAULT_RESULT);
            }
        });

        // The first call builds a title-less dialog sized to the display's pixel width and height;
        // later calls only replace its content view.
        if (mPayDialog == null) {
            DisplayMetrics metric = new DisplayMetrics();
            mContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
            mPayDialog = new Dialog(mContext, R.style.FullScreen);
            mPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPayDialog.setContentView(payView);
            mPayDialog.getWindow().setLayout(metric.widthPixels, metric.heightPixels);
            mPayDialog.show();
        } else {
            mPayDialog.setContentView(payView);
        }

        NBLoading.getInstance().setLable("加载中...").show();

        // 4.4.3/4.4.4 上通过脚本跳转以带上 Referer
        String osVer = Build.VERSION.RELEASE;
        if ("4.4.3".equals(osVer) || "4.4.4".equals(osVer)) {
            // pay_url is placed unescaped inside a double-quoted script string, so it must not
            // contain a double quote.
            webview.loadDataWithBaseURL(PassportConst.SDK_HOST, "<script>window.location.href=\"" + url + "\";</script>", "text/html", "utf-8", null);
        } else {
            // On other releases the Referer is sent as an explicit request header instead.
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Referer", PassportConst.SDK_HOST);
            webview.loadUrl(url, extraHeaders);
        }
    }
}
