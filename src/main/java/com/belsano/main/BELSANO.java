/*
 * Acts as the game-facing front of an aggregation SDK: each game call goes through NB (the
 * aggregation layer) and Passport (the channel layer), and every outcome returns to the game as an
 * integer code plus a string map through one stored NBResult. Initialisation runs in three stages,
 * NB.initBefore, then Passport.sdkInit, then NB.initAfter; login and payment follow the same
 * before, channel, after pattern. The channel callback registered during init also carries later
 * login and payment results. The game's Activity and listener live in static fields set by
 * registerListener, so init must run before any other call. It also builds a bottom share dialog
 * for configured platforms, sets up the Unicorn customer-service library with an unread badge,
 * forwards Activity lifecycle calls to NB, and can start TrackingIO and TeaAgent analytics.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.BELSANOInterface;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBUtils;
import com.belsano.manifest.R;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.ProductDetail;
import com.qiyukf.unicorn.api.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnicornImageLoader;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.reyun.sdk.TrackingIO;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.ss.android.common.lib.EventUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import ui.anew.com.myfloatview.HuChiFloatView;
import ui.anew.com.myfloatview.HuChiFloatingManager;

/**
 * Singleton holding most of its state in static fields; the Bitmap cache, Handler and popup are
 * per instance.
 */
public class BELSANO implements BELSANOInterface{
    private static final String TAG = "BELSANO";
    /**
     * Single sink for every result sent to the game. registerListener replaces it, so only the
     * latest listener hears callbacks, including those from requests started earlier.
     */
    private static NBResult sGameNBResult;
    private Handler mHandler = new Handler();
    /**
     * Must be an Activity, because registerListener casts to one. It is used for toasts, dialogs,
     * the current intent and runOnUiThread.
     */
    private static Activity sContext;

    private static BELSANO sInstance;

    /**
     * Set only in initPFSDK when ConstSDK.TKIO_APPKEY is non-empty. Every TrackingIO call below
     * checks it, so with an empty key no TrackingIO method runs.
     */
    private static Boolean isTrackingIO = false;

    /**
     * Keys are weixin, pyq, weibo, qq and qzone, each mapped to that platform's app id or key. The
     * presence of a key alone decides whether its button is wired in the share dialog.
     */
    private static Map<String, String> sShareConfigs = new HashMap<>();//微信，微信朋友圈，微博，QQ，QQ空间

    private BELSANO() {
    }

    /**
     * Creates the one instance on the first call and returns that same instance on every later
     * call.
     */
    public static synchronized BELSANO getInstance() {
        if (sInstance == null) {
            synchronized (BELSANO.class) {
                if (sInstance == null) {
                    sInstance = new BELSANO();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void registerListener(Context mContext, NBResult gameNBResult) {
        // Throws ClassCastException here if mContext is not an Activity.
        sContext = (Activity) mContext;
        sGameNBResult = gameNBResult;
    }

    @Override
    public void init(final Context context, final NBResult gameNBResult) {
        NBUtils.log(TAG, "初始化");
        //重复初始化
        if(NB.getInstance().isInited()){
            NBUtils.log(TAG,"!!!重复初始化!!!");
            Map<String, String> result = new HashMap<>();
            result.put("pfid",NB.getInstance().getPFid());
            gameNBResult.onResult(100,result);
            return;
        }
        // Must come before initBefore, because every later callback reads sContext and
        // sGameNBResult.
        registerListener(context,gameNBResult);
        NB.getInstance().initBefore(sContext, new NBResult() {
            @Override
            public void onResult(int nbResultCode, Map<String, String> result) {
                // Only code 102 from initBefore continues to the channel SDK. Any other code ends
                // init with 101 and passes NB's own result map to the game unchanged.
                switch (nbResultCode){
                    case 102:
                        initPFSDK();
                        break;
                    default:
                        sGameNBResult.onResult(101, result);
                        break;
                }
            }
        });
    }
    //DO: 1) 初始化“聚合SDK对接渠道SDK”，
    private void initPFSDK(){
        // TrackingIO starts before the channel SDK with the channel id from NBUtils.getCHID, so
        // the register and login events in the callback below can be recorded.
        if(!ConstSDK.TKIO_APPKEY.isEmpty()){
            isTrackingIO = true;
            TrackingIO.initWithKeyAndChannelId(sContext, ConstSDK.TKIO_APPKEY, NBUtils.getCHID(sContext));
        }
        // This one callback outlives init. The channel reports init (100/101) through it, later
        // logins (200), and codes 300 and 301, which are forwarded to the game unchanged. Codes
        // not listed are dropped, and the game hears nothing for them.
        Passport.getInstance().sdkInit(sContext, new NBResult() {
            @Override
            public void onResult(int nbResultCode, Map<String, String> result) {
                String traceId = "";
                switch(nbResultCode){
                    // After channel init succeeds, the game still waits for NB.initAfter before it
                    // hears 100. Customer service starts right after initFinish is called, without
                    // waiting for that result.
                    case 100:
                        initFinish();
                        initKefu(sContext);
                        break;
                    case 101:
                        sGameNBResult.onResult(101, result);
                        break;
                    case 200:
                        // The channel uid becomes NB's openid and is also the account id used for
                        // analytics. TrackingIO records a registration only when isReg is "1", and
                        // records a login on every channel login.
                        traceId = result.get("uid");
                        Map<String, String> pf_params = new HashMap<>();
                        pf_params.put("openid", traceId);
                        pf_params.put("token", result.get("token"));
                        loginFinish(pf_params);
                        // EventUtils failures are swallowed so analytics cannot interrupt the
                        // login flow.
                        try{
                            EventUtils.setRegister("cm",true);
                        }catch (Exception e){
                        }
                        if(isTrackingIO){
                            if(result.get("isReg").equals("1")){ TrackingIO.setRegisterWithAccountID(traceId); }
                            TrackingIO.setLoginSuccessBusiness(traceId);
                        }
                        break;
                    case 300:
                        sGameNBResult.onResult(300, result);
                        break;
                    case 301:
                        sGameNBResult.onResult(301, result);
                        break;
                }
            }
        });
    }

    //DO: 4) 初始化完成“聚合SDK”并接收
    private void initFinish() {
        // Only 100 from NB.initAfter counts as success, and the game then receives pfid. Any other
        // code becomes 101 with NBResult.DEFAULT_RESULT rather than NB's map.
        NB.getInstance().initAfter(new NBResult() {
            @Override
            public void onResult(int nbResultCode, Map<String, String> result) {
                switch (nbResultCode){
                    case 100:
                        Map<String, String> initResult = new HashMap<>();
                        initResult.put("pfid",NB.getInstance().getPFid());
                        sGameNBResult.onResult(100,initResult);
                        break;
                    default:
                        sGameNBResult.onResult(101, NBResult.DEFAULT_RESULT);
                        break;
                }
            }
        });
    }

    @Override
    public void login() {
        NBUtils.log(TAG, "登录");
        // When already logged in, the game gets 200 at once from NB's cached ids. The pfUid and
        // pfToken keys match the fresh-login path, so the game sees the same shape either way.
        if (NB.getInstance().isLogined()) {
            Toast.makeText(sContext,"帐号已登录",Toast.LENGTH_SHORT).show();
            Map<String, String> loginResult = new HashMap<>();
            loginResult.put("pfUid",NB.getInstance().getPFUid());
            loginResult.put("pfToken",NB.getInstance().getNBToken());
            sGameNBResult.onResult(200, loginResult);
        } else {
            // Otherwise NB.loginBefore must answer 202 before the channel login opens. The final
            // result arrives later as code 200 in the sdkInit callback, and then goes through
            // loginFinish.
            NB.getInstance().loginBefore(new NBResult() {
                @Override
                public void onResult(int nbResultCode, Map<String, String> result) {
                    switch (nbResultCode){
                        case 202:
                            loginPF();
                            break;
                        default:
                            sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
                            break;
                    }
                }
            });
        }
    }
    //DO: 3) 调用pf sdk的接口实现登录功能
    private void loginPF() {
        // Returns without a result. The outcome comes back through the listener given to
        // Passport.sdkInit in initPFSDK.
        Passport.getInstance().login();
    }
    //4) 登录成功后，通知聚合sdk进行相关处理
    private void loginFinish(final Map<String, String> pf_params) {
        // NB trades the channel openid and token for its own account. The uid and token NB
        // returns, not the channel's, go to the game and become the Unicorn user id.
        NB.getInstance().loginAfter(pf_params, new NBResult() {
            @Override
            public void onResult(int nbResultCode, Map<String, String> result) {
                switch (nbResultCode){
                    case 200:
                        Map<String, String> loginResult = new HashMap<>();
                        loginResult.put("pfUid",result.get("uid"));
                        loginResult.put("pfToken",result.get("token"));
                        sGameNBResult.onResult(200, loginResult);
                        // 七鱼客服用户信息使用登录的uid
                        YSFUserInfo userInfo = new YSFUserInfo();
                        userInfo.userId = result.get("uid");
                        Unicorn.setUserInfo(userInfo);
                        break;
                    default:
                        sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
                        break;
                }
            }
        });
    }

    @Override
    public void submitServerAndRole(NBServerRoleSubmitTypes submitType, Map<String, String> info) {
        // A null info throws from toString before NB is reached.
        NBUtils.log(TAG, "submitServerAndRole:"+submitType+","+info.toString());
        NB.getInstance().submitServerAndRole(submitType, info);
    }

    @Override
    public void pay(final NBPayInfo payInfo) {
        NBUtils.log(TAG, "支付:"+payInfo.toString());
        // Guards run in order: not logged in, then a payment already in progress. Both only toast
        // and log, so the game gets no callback for either.
        if(!NB.getInstance().isLogined()){
            Toast.makeText(sContext,"请先登录帐号",Toast.LENGTH_SHORT).show();
            NBUtils.log(TAG, "!!!支付:请先登录帐号!!!");
            return;
        }
        if(NB.getInstance().isPaying()){
            Toast.makeText(sContext,"支付正在进行",Toast.LENGTH_SHORT).show();
            NBUtils.log(TAG, "!!!支付:支付正在进行!!!");
            return;
        }
        // The callback code picks a stage. 302 hands NB's order to the channel through
        // Passport.pay and tells the game nothing. 304 reports success as 300. 303 and every other
        // code report failure as 301. The game only ever gets its own cpOrderId back.
        NB.getInstance().pay(payInfo, new NBResult() {
            @Override
            public void onResult(int nbResultCode, Map<String, String> result) {
                // These are read for every code, but only 302 and 304 use them.
                String sdkOrderId = result.get("sdkOrderId");
                String sdkGoodsId = result.get("sdkGoodsId");
                String sdkOrderAmount = result.get("sdkOrderAmount");
                //返回给游戏的支付结果
                Map<String, String> gamePayResult = new HashMap<>();
                gamePayResult.put("cpOrderId", payInfo.getCpOrderId());
                switch (nbResultCode) {
                    case 302://聚合sdk下单后唤醒渠道sdk
                        Passport.getInstance().pay(sdkOrderId,payInfo.getCpOrderId(),sdkGoodsId);
                        break;
                    case 303:
                        Toast.makeText(sContext,"订单创建失败，请稍候再试.",Toast.LENGTH_SHORT).show();
                        sGameNBResult.onResult(301, gamePayResult);
                        break;
                    case 304:
                        NBUtils.log(TAG, "支付成功:" + gamePayResult.get("cpOrderId"));
                        sGameNBResult.onResult(300, gamePayResult);
                        try{
                            // The amount is divided by 100. For "648", EventUtils gets the integer
                            // 6, while TrackingIO below gets 6.48f. A non-numeric amount throws in
                            // parseInt, and the catch here swallows it.
                            EventUtils.setPurchase("cm",payInfo.getGoodsName(),payInfo.getGoodsId(),1,"cm","RMB",true,Integer.parseInt(sdkOrderAmount) / 100);
                        }catch (Exception e){
                        }
                        if(isTrackingIO){
                            float amount = Integer.parseInt(sdkOrderAmount) / 100.00f;
                            // Both the payment start and the payment are recorded at success time,
                            // with the same order id and amount.
                            TrackingIO.setPaymentStart(sdkOrderId, "NBPay", "CNY", amount);
                            TrackingIO.setPayment(sdkOrderId, "NBPay", "CNY", amount);
                        }
                        break;
                    case 305:
                        sGameNBResult.onResult(301, gamePayResult);
                        break;
                    case 306:
                        sGameNBResult.onResult(301, gamePayResult);
                        break;
                    default:
                        sGameNBResult.onResult(301, gamePayResult);
                        break;
                }
            }
        });
    }

    @Override
    public void logout() {
        NBUtils.log(TAG, "注销帐号");
        // The ids are read before NB.logout runs, so the 400 sent to the game carries the account
        // being signed out. Then the channel logs out, the game is told, the float view is removed
        // and the Unicorn session ends.
        Map<String, String> logoutResult = new HashMap<>();
        logoutResult.put("pfUid",NB.getInstance().getPFUid());
        logoutResult.put("pfToken",NB.getInstance().getNBToken());
        NB.getInstance().logout();
        Passport.getInstance().logout();
        sGameNBResult.onResult(400,logoutResult);
        HuChiFloatingManager.getInstance().remove();
        Unicorn.logout();
    }
    @Override
    public void switchAccount() {
        NBUtils.log(TAG, "切换帐号");
        // logout runs to completion first, so the game receives 400 before login begins. login
        // takes its fresh path only if NB.isLogined() reports false afterwards.
        logout();
        login();
    }

    @Override
    public void exit() {
        NBUtils.log(TAG, "退出游戏");
        // NB and TrackingIO shut down before the game receives 500.
        NB.getInstance().exit();
        if(isTrackingIO) { TrackingIO.exitSdk(); }
        sGameNBResult.onResult(500,NBResult.DEFAULT_RESULT);
    }
    @Override
    public boolean isExitGame() {
        return false;
    }

    /**
     * Each of these five setters ignores an empty string, which keeps any earlier value. A null
     * argument throws from isEmpty.
     */
    public void setWeixinShare(String APP_ID) {
        if (!APP_ID.isEmpty()) {
            sShareConfigs.put("weixin", APP_ID);
        }
    }

    public void setPyqShare(String APP_ID) {
        if (!APP_ID.isEmpty()) {
            sShareConfigs.put("pyq", APP_ID);
        }
    }

    public void setWeiboShare(String APP_KEY) {
        if (!APP_KEY.isEmpty()) {
            sShareConfigs.put("weibo", APP_KEY);
        }
    }

    public void setQQShare(String APP_ID) {
        if (!APP_ID.isEmpty()) {
            sShareConfigs.put("qq", APP_ID);
        }
    }

    public void setQzoneShare(String APP_ID) {
        if (!APP_ID.isEmpty()) {
            sShareConfigs.put("qzone", APP_ID);
        }
    }

    /**
     * Thumbnail cache. Once set, it is reused for every later share, even one with a different
     * imgUrl, because shareInit runs only while the cache is null.
     */
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmapWB(Bitmap b) {
        bitmap = b;
    }

    public void shareInit(String imgUrl) {
        // Fetches the bitmap for imgUrl through NBUtils.returnBitMap in the calling thread and
        // caches whatever comes back, null included.
        setBitmapWB(NBUtils.returnBitMap(imgUrl));
    }

    /**
     * In every platform method, shareType 0 shares the local file at imgPath. The WX method treats
     * 1 as a link share, and the others treat any non-zero value as one. Each platform button
     * makes its share call, dismisses the dialog and sends the game 420 with the plat name; Cancel
     * sends 421. 420 is sent right after the share call returns, whatever its outcome.
     */
    public void share(final int shareType, final String imgPath, final String imgUrl, final String title, final String summary, final String targetUrl) {

        // The thumbnail is fetched up front only when there is no local path and nothing cached.
        if ((imgPath.equals("")) && (getBitmap() == null)) {
            shareInit(imgUrl);
        }
        final Dialog dialog = new Dialog(sContext, R.style.dialog_trans);
        View view = LayoutInflater.from(sContext).inflate(R.layout.share_dialog, null);

        // Only platforms with an entry in sShareConfigs have their row made visible and wired.
        // Each key maps to a fixed row, so HashMap order does not matter.
        for (Map.Entry<String, String> entry : sShareConfigs.entrySet()) {
            String share_plat = entry.getKey();
            if (share_plat.equals("weixin")) {
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_weixin);
                layout.setVisibility(View.VISIBLE);
                // The click goes on the row's first child, not on the row itself.
                layout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        shareWeixinOrPyq(shareType, 0, imgPath, imgUrl, targetUrl, title, summary);
                        dialog.dismiss();
                        Map<String, String> result = new HashMap<>();
                        result.put("plat","weixin");
                        sGameNBResult.onResult(420,result);
                    }
                });
            } else if (share_plat.equals("pyq")) {
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_pyq);
                layout.setVisibility(View.VISIBLE);
                layout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        shareWeixinOrPyq(shareType, 1, imgPath, imgUrl, targetUrl, title, summary);
                        dialog.dismiss();
                        Map<String, String> result = new HashMap<>();
                        result.put("plat","pyq");
                        sGameNBResult.onResult(420,result);
                    }
                });
            } else if (share_plat.equals("weibo")) {
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_weibo);
                layout.setVisibility(View.VISIBLE);
                layout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        shareWeibo(shareType, imgPath, imgUrl, title, summary, targetUrl);
                        dialog.dismiss();
                        Map<String, String> result = new HashMap<>();
                        result.put("plat","weibo");
                        sGameNBResult.onResult(420,result);
                    }
                });
            } else if (share_plat.equals("qq")) {
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_qq);
                layout.setVisibility(View.VISIBLE);
                layout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        shareQQ(shareType, imgPath, imgUrl, title, summary, targetUrl);
                        dialog.dismiss();
                        Map<String, String> result = new HashMap<>();
                        result.put("plat","qq");
                        sGameNBResult.onResult(420,result);
                    }
                });
            } else if (share_plat.equals("qzone")) {
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_qzone);
                layout.setVisibility(View.VISIBLE);
                layout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        shareQzone(shareType, imgPath, imgUrl, title, summary, targetUrl);
                        dialog.dismiss();
                        Map<String, String> result = new HashMap<>();
                        result.put("plat","qzone");
                        sGameNBResult.onResult(420,result);
                    }
                });
            }
        }
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                sGameNBResult.onResult(421,NBResult.DEFAULT_RESULT);
            }
        });
        dialog.setContentView(view);
        dialog.show();

        // Window attributes change after show(): decor padding is removed, width is MATCH_PARENT
        // and gravity is BOTTOM, so the dialog spans the screen along its bottom edge.
        Window dialogWindow = dialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
    }

    /**
     * flag 0 sends to WXSceneSession and any other value to WXSceneTimeline. The API is always
     * created with the weixin id, then registered with the weixin or pyq id according to flag.
     */
    public void shareWeixinOrPyq(int shareType, int flag, String imgPath, String imgUrl, String targetUrl, String title, String summary) {
        IWXAPI api = WXAPIFactory.createWXAPI(sContext, sShareConfigs.get("weixin"), false);

        if (flag == 0) {
            api.registerApp(sShareConfigs.get("weixin"));
        } else {
            api.registerApp(sShareConfigs.get("pyq"));
        }
        // For a link share to the timeline (flag not 0), the title is replaced by summary. The
        // description is always summary.
        if (shareType == 1) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = targetUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            if (flag != 0) {
                msg.title = summary;
            }
            msg.description = summary;

            if (imgPath.equals("") && getBitmap() == null) {
                shareInit(imgUrl);
            }
            // The cached bitmap is scaled to 60x60 as the thumbnail. Without one, the message is
            // sent with no thumbnail.
            if (getBitmap() != null) {
                Bitmap bitmap = Bitmap.createScaledBitmap(getBitmap(), 60, 60, true);
                msg.setThumbImage(bitmap);
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds tags each request.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = (flag == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            api.sendReq(req);
        } else {
            // If the file fails to decode, bmp is null and nothing is sent, with no message to the
            // user or the game.
            Bitmap bmp = BitmapFactory.decodeFile(imgPath);
            if (null != bmp) {
                WXImageObject imgObj = new WXImageObject(bmp);
                WXMediaMessage msg = new WXMediaMessage(null);
                msg.mediaObject = imgObj;
                // The thumbnail is scaled before bmp.recycle(), because a recycled Bitmap cannot
                // be drawn from afterwards.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 60, 60, true);
                bmp.recycle();
                msg.thumbData = NBUtils.bmpToByteArray(thumbBmp, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                req.scene = (flag == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                api.sendReq(req);
            }
        }
    }

    public void shareWeibo(int shareType, String imgPath, String imgUrl, String title, String summary, String targetUrl) {
        // Without the client installed, this only shows a toast. The dialog still reports 420 once
        // this returns.
        if (!WbSdk.isWbInstall(sContext)) {
            Toast.makeText(sContext,"分享失败，没有安装微博客户端",Toast.LENGTH_LONG).show();
        } else {
            // The SDK is installed on every share with the stored weibo key, the fixed redirect
            // URL and the scope list.
            WbSdk.install(sContext, new AuthInfo(sContext, sShareConfigs.get("weibo"), "https://api.weibo.com/oauth2/default.html", "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
            WbShareHandler shareHandler = new WbShareHandler(sContext);
            shareHandler.registerApp();
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

            ImageObject mImageObject = new ImageObject();
            // The image and text objects are built on every call but attached only when shareType
            // is 0. A link share uses the cached thumbnail, which may be null.
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            mImageObject.setImageObject(bitmap);

            TextObject mTextObject = new TextObject();
            mTextObject.text = summary;

            WebpageObject mWebpageObject = new WebpageObject();
            mWebpageObject.identify = Utility.generateGUID();
            mWebpageObject.title = title;
            mWebpageObject.description = summary;
            mWebpageObject.actionUrl = targetUrl;
            mWebpageObject.setThumbImage(getBitmap());

            if (shareType == 0) {
                weiboMessage.imageObject = mImageObject;
                weiboMessage.textObject = mTextObject;
            } else {
                weiboMessage.mediaObject = mWebpageObject;
            }
            shareHandler.shareMessage(weiboMessage, false);
        }
    }

    public void shareQQ(int shareType, String imgPath, String imgUrl, String title, String summary, String targetUrl) {
        // Image share puts req_type 5 and the local path. Link share turns an empty title or
        // summary into a single space, adds targetUrl only if non-empty, and uses req_type 1 when
        // imgUrl is set, otherwise 6.
        Tencent mTencent = Tencent.createInstance(sShareConfigs.get("qq"), sContext);
        Bundle params = new Bundle();
        if (shareType == 0) {
            params.putInt("req_type", 5);
            params.putString("imageLocalUrl", imgPath);
        } else {
            if (title.equals("")) {
                title = " ";
            }
            if (summary.equals("")) {
                summary = " ";
            }
            params.putString("imageUrl", imgUrl);
            params.putString("title", title);
            params.putString("summary", summary);
            if (!targetUrl.equals("")) {
                params.putString("targetUrl", targetUrl);
            }
            if (!imgUrl.equals("")) {
                params.putInt("req_type", 1);
            } else {
                params.putInt("req_type", 6);
            }

        }
        // cflag is 2 here and 1 in shareQzone. Apart from the app id, that is the only difference
        // between the params the two methods build.
        params.putInt("cflag", 2);
        // The listener methods are empty, so share outcomes never reach the game.
        mTencent.shareToQQ(sContext, params, new IUiListener() {
            public void onComplete(Object response) {
            }

            public void onError(UiError error) {
            }

            public void onCancel() {
            }
        });
    }

    /**
     * Same as shareQQ, but with the qzone app id and cflag 1. Both send through shareToQQ.
     */
    public void shareQzone(int shareType, String imgPath, String imgUrl, String title, String summary, String targetUrl) {
        Tencent mTencent = Tencent.createInstance(sShareConfigs.get("qzone"), sContext);
        Bundle params = new Bundle();
        if (shareType == 0) {
            params.putInt("req_type", 5);
            params.putString("imageLocalUrl", imgPath);
        } else {
            if (title.equals("")) {
                title = " ";
            }
            if (summary.equals("")) {
                summary = " ";
            }
            params.putString("imageUrl", imgUrl);
            params.putString("title", title);
            params.putString("summary", summary);
            if (!targetUrl.equals("")) {
                params.putString("targetUrl", targetUrl);
            }
            if (!imgUrl.equals("")) {
                params.putInt("req_type", 1);
            } else {
                params.putInt("req_type", 6);
            }

        }
        params.putInt("cflag", 1);
        mTencent.shareToQQ(sContext, params, new IUiListener() {
            public void onComplete(Object response) {
            }

            public void onError(UiError error) {
            }

            public void onCancel() {
            }
        });
    }

    @Override
    public void bindPhone(){
        // When not logged in, nothing happens and no callback is sent. Otherwise NBBindPhone
        // starts on the UI thread with NB's current uid and token and reports to the game
        // listener.
        if (NB.getInstance().isLogined()) {
            sContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new com.belsano.main.NBBindPhone(sContext).start(NB.getInstance().getPFUid(), NB.getInstance().getNBToken(), sGameNBResult);
                }
            });
        }
    }

    public void getAuthCode(final String mobile,final String validstr) {
        // These three hand the game listener straight to NB, so their results go to the game
        // directly.
        NB.getInstance().getAuthCode(mobile,validstr, sGameNBResult);
    }
    public void bindMobile(String mobile,String validstr,String authCode) {
        NB.getInstance().bindMobile(mobile,validstr,authCode, sGameNBResult);
    }
    public void bindMobileCheck(String uid,String token) {
        NB.getInstance().bindMobileCheck(uid,token, sGameNBResult);
    }

    //SDK周期方法
    @Override
    public void onStart() {
        NB.getInstance().onStart();
        // The float view attaches on start and detaches in onStop, so it follows the Activity's
        // visibility.
        HuChiFloatingManager.getInstance().attach(sContext);
    }
    @Override
    public void onRestart() {
        NB.getInstance().onRestart();
    }
    @Override
    public void onPause() {
        TeaAgent.onPause(sContext);
        NB.getInstance().onPause();
        // The popup animation is cleared before pausing and restored 200 ms after resume. mHandler
        // posts to the looper of the thread that created this instance.
        if(leftPopupWindows!=null){
            leftPopupWindows.setAnimationStyle(0);
            leftPopupWindows.update();
        }
    }
    @Override
    public void onResume() {
        TeaAgent.onResume(sContext);
        NB.getInstance().onResume();
        if(leftPopupWindows!=null){
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    leftPopupWindows.setAnimationStyle(R.style.AnimationLeftFade);
                    leftPopupWindows.update();
                }
            }, 200L);
        }
    }
    @Override
    public void onStop() {
        NB.getInstance().onStop();
        HuChiFloatingManager.getInstance().detach(sContext);
    }
    @Override
    public void onDestory() {
        NB.getInstance().onDestory();
        // The Unicorn cache is cleared and the float view removed along with NB's teardown.
        Unicorn.clearCache();
        HuChiFloatingManager.getInstance().remove();
    }
    @Override
    public void finish() {
        NB.getInstance().finish();
    }
    @Override
    public void onNewIntent(Intent intent) {
        NB.getInstance().onNewIntent(intent);
        // The new intent replaces the Activity's current one so that parseIntent sees it. A
        // customer-service notification in it opens the chat.
        sContext.setIntent(intent);
        parseIntent();
    }
    @Override
    public void onAttachedToWindow() {
        NB.getInstance().onAttachedToWindow();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NB.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
         NB.getInstance().onConfigurationChanged(newConfig);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        NB.getInstance().onWindowFocusChanged(hasFocus);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        NB.getInstance().onSaveInstanceState(outState);
    }

    public void toutiaoInit(Context context){
        String channel = "";
        int touTiaoAppId = 0;
        String AppName = "";
        // An exception anywhere in this block, for example when metaData is null, leaves the app
        // id at 0, and TeaAgent then is not started. The channel may still have been read by then.
        try{
            channel = NBUtils.getCHID(context);
            // An empty channel falls back to a fixed default name.
            if(channel.equals("")) channel = "toutiao";
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            touTiaoAppId = appInfo.metaData.getInt("BELSANO_EXTRA_TOUTIAO_APPID");
            AppName = appInfo.metaData.getString("BELSANO_EXTRA_TOUTIAO_APPNAME");
        }catch(Exception e){
            e.printStackTrace();
        }
        if(touTiaoAppId!=0) {
            // A missing or empty app name becomes "noSetAppName".
            if(AppName == null || AppName.equals("")) AppName = "noSetAppName";
            TeaConfigBuilder config_m = TeaConfigBuilder.create(context)
                    .setAppName(AppName)
                    .setChannel(channel)
                    .setAid(touTiaoAppId);

            TeaAgent.init(config_m.createTeaConfig());
        }
    }

    public void x5Init(Context context){
        // Only onViewInitFinished does anything, and it only logs its result.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }
            @Override
            public void onViewInitFinished(boolean b) {
                NBUtils.log(TAG, "onViewInitFinished is"+b);
            }
        };
        // The application context is passed so the QbSdk environment does not hold the Activity.
        QbSdk.initX5Environment(context.getApplicationContext(),cb);
    }

    private LeftPopupWindows leftPopupWindows;

    /**
     * The first call only obtains the popup, from NB or as a new LeftPopupWindows, and does not
     * show it. From the second call on, it is shown at the left edge of the decor view.
     */
    public void startMM(){
        if(leftPopupWindows==null) {
            leftPopupWindows = NB.getInstance().getLeftPopupWindows();
            if (leftPopupWindows == null) {
                leftPopupWindows = new LeftPopupWindows(sContext, null);
            }
        }else{
            leftPopupWindows.showAtLocation(sContext.getWindow().getDecorView(), Gravity.LEFT, 0, 0);
        }
    }

    private void visibleRed(){
        HuChiFloatView.ImageViewVisible();
    }
    private void goneRed(){
        HuChiFloatView.ImageViewGone();
    }
    public String getPopUrl() {
        return NB.getInstance().getPopUrl();
    }

    //未读消息观察者
    private void addUnreadCountChangeListener(boolean register) {
        Unicorn.addUnreadCountChangeListener(new UnreadCountChangeListener() {
            // 未读数变化时会调用此方法
            @Override
            public void onUnreadCountChange(int count) {
                // A count above zero shows the float view's red dot and, if the popup exists, its
                // customer-service dot. Zero hides only the float view's dot.
                if(count>0) {
                    visibleRed();
                    if (leftPopupWindows != null) {
                        leftPopupWindows.showKefuRed();
                    }
                }else{
                    goneRed();
                }
            }
        }, register);
    }

    private void initKefu(Context context) {
        // Without a key from NB, customer service is skipped entirely, including intent parsing
        // and the unread listener.
        String kefu_appkey = NB.getInstance().getKefuAppkey();
        if(kefu_appkey ==null||kefu_appkey .equals("")) return;
        //根据appkey来初始化七鱼sdk
        Unicorn.init(context,kefu_appkey, options(), new UnicornImageLoader() {
            // Neither loader loads anything: the sync method returns null and the async one never
            // calls its listener.
            @Override
            public Bitmap loadImageSync(String uri, int width, int height) {
                // 未实现同步图片加载
                return null;
            }

            @Override
            public void loadImage(String uri, int width, int height, ImageLoaderListener listener) {
                // 未实现异步图片加载
            }
        });
        //处理客服消息通知
        parseIntent();
        //注册未读消息数量观察者
        addUnreadCountChangeListener(true);
    }

    // 须在容器的onNewIntent回调中调用
    private void parseIntent() {
        // 客服消息通知
        if(sContext.getIntent().hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN")) {
            // The intent is swapped for an empty one afterwards, so a later parseIntent, such as
            // one from onNewIntent, does not reopen the chat.
            consultService(sContext, null, null, null); // 启动客服聊天界面
            sContext.setIntent(new Intent()); // 消费掉这个intent
        }
    }

    //打开客服聊天界面
    private static void consultService(Context context, String uri, String title, ProductDetail productDetail) {
        // Passes the uri and title through, with a null third argument, and attaches
        // productDetail, which may be null.
        ConsultSource source = new ConsultSource(uri, title, null);
        source.productDetail = productDetail;
        Unicorn.openServiceActivity(context, "返回", source);
    }

    private YSFOptions options() {
        // Only a default StatusBarNotificationConfig is set. Every other option keeps its
        // YSFOptions default.
        YSFOptions options = new YSFOptions();
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();
        return options;
    }

    protected void QiYuonClick() {
        // The player is described to customer service as a product: the title is the app name plus
        // version, the description carries GAME_ID and the note carries NB's current uid.
        ConsultSource source = new ConsultSource("", "", ""); // 若使用商品方式组装，这些字段不必填写
        source.title = "";
        source.uri = "";
        // 使用商品方式组装咨询来源
        ProductDetail.Builder builder = new ProductDetail.Builder();
        builder.setTitle(NBUtils.getAppName(sContext)+NBUtils.getVersion(sContext)); // 商品标题（必填）
        builder.setDesc("game_id:" + ConstNB.GAME_ID);  // 商品描述
        builder.setNote("uid:" + NB.getInstance().getPFUid());
        source.productDetail = builder.build();
        // The chat opens only when Unicorn reports the service available. Otherwise nothing
        // happens and no feedback is given.
        if(Unicorn.isServiceAvailable()){
            Unicorn.openServiceActivity(sContext,"返回",source);
        }
    }

}
