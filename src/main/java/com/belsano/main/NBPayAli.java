/*
 * Shows the Alipay payment page for one order in a full-screen WebView dialog and turns its
 * navigation into result codes for the NBResult passed to start. start builds the dialog, then
 * loads a page on PassportConst.SDK_HOST with the order id, encoded goods name and description,
 * and amount. alipay-scheme links are handed to other apps. A URL ending in the success or fail
 * marker closes the dialog with 304 or 305, and the close button gives 306.
 */
package com.belsano.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsano.helper.NBLoading;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtils;
import com.belsano.manifest.R;

import java.net.URLEncoder;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
class NBPayAli {
    private final String TAG = "NBAliPay";

    private Activity mContext;
    /**
     * Null until start runs; NBPay builds a new instance for each submit, so start creates the
     * dialog there.
     */
    private Dialog mPayDialog;

    protected NBPayAli(Activity context){
        this.mContext = context;
    }

    // 显示支付宝支付页面
    protected void start(NBPayInfo payInfo, JSONObject sdkPayInfo, final NBResult nbpayResult) {
        NBUtils.log(TAG, getClass().getName() + "开始:" + sdkPayInfo.optString("sdk_order_id"));

        // 加载支付页面视图
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View view = inflater.inflate(R.layout.nbpay_webview, null);
        WebView webview = (WebView)view.findViewById(R.id.nbpay_webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links with an alipay scheme are opened in an external app via ACTION_VIEW. If
                // nothing handles them, the exception is ignored and the page stays as it is.
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    catch (Exception e) {
                    }
                }

                // The marker checks run on every URL, including alipay-scheme ones, and each
                // closes the dialog before reporting.
                if (url.endsWith("belsano_e9jGvY8C_success")) {
                    mPayDialog.dismiss();
                    nbpayResult.onResult(304, NBResult.DEFAULT_RESULT);
                } else if (url.endsWith("belsano_e9jGvY8C_fail")) {
                    mPayDialog.dismiss();
                    nbpayResult.onResult(305, NBResult.DEFAULT_RESULT);
                }

                // Only http and https load in this WebView, because returning true stops it from
                // loading any URL by itself.
                if(url.startsWith("http://") || url.startsWith("https://")){
                    view.loadUrl(url);
                }
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url){
                // Hides the loading indicator shown before loadUrl, whether the page finishes or
                // fails.
                NBLoading.getInstance().hide();
            }
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                NBLoading.getInstance().hide();
            }
        });

        //关闭按钮
        view.findViewById(R.id.nbpay_webview_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPayDialog.dismiss();
                // 306 makes NBPay's callback do nothing, so its method list stays on screen.
                nbpayResult.onResult(306, NBResult.DEFAULT_RESULT);
            }
        });

        // 显示模态框
        if (mPayDialog == null) {
            DisplayMetrics metric = new DisplayMetrics();
            mContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
            mPayDialog = new Dialog(mContext, R.style.FullScreen);
            mPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPayDialog.setContentView(view);
            mPayDialog.getWindow().setLayout(metric.widthPixels, metric.heightPixels);
            mPayDialog.show();
        } else {
            mPayDialog.setContentView(view);
        }

        try {
            // In a debug build the amount sent is always 1, not sdk_order_amount. URLEncoder turns
            // spaces in the goods text into '+'.
            String url = String.format("%s%s?sdk_order_id=%s&goods_name=%s&goods_desc=%s&order_amount=%s", PassportConst.SDK_HOST, "/pf/alipay-new/", sdkPayInfo.optString("sdk_order_id"), URLEncoder.encode(payInfo.getGoodsName(), "UTF-8"),  URLEncoder.encode(payInfo.getGoodsDesc(), "UTF-8"), (ConstNB.DEBUG ? "1" : sdkPayInfo.optString("sdk_order_amount")));
            NBLoading.getInstance().setLable("加载中...").show();
            webview.loadUrl(url);
        } catch (Exception e) {
            // An encoding failure, or a null goods name or description, lands here; the dialog
            // closes and 305 makes NBPay show its failure screen.
            mPayDialog.dismiss();
            nbpayResult.onResult(305, NBResult.DEFAULT_RESULT);
        }
    }
}
