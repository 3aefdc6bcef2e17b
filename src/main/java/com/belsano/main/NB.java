/*
 * Holds the SDK's process-wide state in one lazily created instance: the current activity, the
 * init, login and paying flags, the uid and token, the platform config, the menu, and the server
 * and role values. The expected order is initBefore then initAfter, then loginBefore and
 * loginAfter. pay, getUrl and the phone requests send the stored uid and token, so they need login
 * first. Results go back through NBResult codes such as 100, 102, 103, 200, 303 and 402 to 407.
 * logout, exit and onDestory each clear a wider part of this state.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聚合SDK（单例）：初始化、登录状态、区服角色、下单支付、用户菜单和客服配置
 */
public class NB {
    private static final String TAG = "NB";
    private static NB sInstance;

    private Activity mActivity;
    private boolean mInited = false;
    private boolean mLogined = false;
    private boolean mPaying = false;
    private boolean mPhoneLogin = false;
    private boolean mPhoneReg = false;
    private String mPFid = "";
    private String mUid = "";
    private String mToken = "";
    protected String mParentUrl = "";
    private String mPopUrl = "";
    private String mKefuAppkey = "";
    private String mKefuUrl = "";
    /**
     * Values merged from every submitServerAndRole call. serverRole turns a missing key into "".
     */
    private Map<String, String> mServerRole = new HashMap<>();

    // 用户菜单
    private List<NBMMItemResp> mMenu = new ArrayList<>();
    /**
     * Runs parallel to mMenu: the URL at index i belongs to menu item i, and both lists are
     * refilled together in initBefore.
     */
    private List<String> mMenuUrls = new ArrayList<>();
    /**
     * The last item opened in the popup. It is kept across re-init, so readers check it against
     * the menu size.
     */
    private int mMenuIndex = 0;
    /**
     * -1 means no menu item is flagged as customer service.
     */
    private int mKefuIndex = -1;
    private LeftPopupWindows mLeftPopupWindows;

    private NB() {
    }

    /**
     * The instance is created once under the class lock and never replaced, so state persists
     * until methods clear it field by field.
     */
    public static synchronized NB getInstance() {
        if (sInstance == null) {
            sInstance = new NB();
        }
        return sInstance;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * 初始化：平台初始化信息、客服信息，成功返回102，失败返回103
     */
    protected void initBefore(Activity activity, final NBResult nbResult) {
        // The activity is stored before any request, because NBLoading and pay read it later.
        mActivity = activity;
        NBHTTP.getInstance().init(activity);
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/platform/game/init", NBHTTP.getCommonReqParams(new HashMap<String, String>()), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                // A success answer with no data object is handled as a failure, so the caller gets
                // 103.
                if (data == null) {
                    onFailed(result);
                    return;
                }
                mPFid = data.optString("pfid");
                mPhoneLogin = data.optString("phone_login").equals("1");
                mParentUrl = data.optString("parent_url");
                mPopUrl = data.optString("pop_url");
                // Menu lists and kefu index are reset first, so a repeated init refills rather
                // than appends. If several items have kefu "1", the last one's index wins.
                mMenu.clear();
                mMenuUrls.clear();
                mKefuIndex = -1;
                JSONArray mm = data.optJSONArray("mm");
                // A missing "mm" array leaves the menu empty and mKefuIndex at -1.
                for (int i = 0; mm != null && i < mm.length(); i++) {
                    JSONObject item = mm.optJSONObject(i);
                    mMenu.add(new NBMMItemResp(item.optString("name"), false, item.optString("icon")));
                    mMenuUrls.add(item.optString("url"));
                    if (item.optString("kefu").equals("1")) {
                        mKefuIndex = i;
                    }
                }
                // The kefu request starts only after the init data is parsed. Both its success and
                // its failure report 102, so init proceeds without customer-service config when it
                // fails.
                NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.GAME_KEFU, NBHTTP.getCommonReqParams(new HashMap<String, String>()), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONObject data = result.optJSONObject("data");
                        if (data != null) {
                            mKefuAppkey = data.optString("kefu_appkey");
                            mKefuUrl = data.optString("kefu_url");
                        }
                        nbResult.onResult(102, NBResult.DEFAULT_RESULT);
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        NBUtils.log(TAG, "客服信息获取失败:" + result);
                        nbResult.onResult(102, NBResult.DEFAULT_RESULT);
                    }
                });
            }

            @Override
            public void onFailed(JSONObject result) {
                NBUtils.log(TAG, "初始化失败:" + result);
                Map<String, String> failed = new HashMap<>();
                // result can be null here, so msg falls back to "".
                failed.put("msg", result == null ? "" : result.optString("msg"));
                nbResult.onResult(103, failed);
            }
        });
    }

    protected void initAfter(NBResult nbResult) {
        // mInited becomes true only here; initBefore alone leaves isInited false.
        mInited = true;
        nbResult.onResult(100, NBResult.DEFAULT_RESULT);
    }

    public boolean isInited() {
        return mInited;
    }

    public String getPFid() {
        return mPFid;
    }

    protected void loginBefore(NBResult nbResult) {
        // Reports 202 at once and changes no state.
        nbResult.onResult(202, NBResult.DEFAULT_RESULT);
    }

    /**
     * 渠道登录成功后记录登录用户，返回200
     */
    protected void loginAfter(Map<String, String> pfParams, NBResult nbResult) {
        // The channel's openid becomes the stored uid that later requests send.
        mUid = pfParams.get("openid");
        mToken = pfParams.get("token");
        mLogined = true;
        Map<String, String> result = new HashMap<>();
        result.put("uid", mUid);
        result.put("token", mToken);
        nbResult.onResult(200, result);
    }

    public boolean isLogined() {
        return mLogined;
    }

    public String getPFUid() {
        return mUid;
    }

    public String getNBToken() {
        return mToken;
    }

    /**
     * Clears only the user. exit also clears mInited, and onDestory further clears paying and the
     * activity.
     */
    protected void logout() {
        mLogined = false;
        mUid = "";
        mToken = "";
    }

    protected void exit() {
        NBUtils.log(TAG, "exit");
        logout();
        mInited = false;
    }

    /**
     * 记录区服角色信息，空值不覆盖已有的值
     */
    protected void submitServerAndRole(NBServerRoleSubmitTypes submitType, Map<String, String> info) {
        // Only non-empty values overwrite. A later submit with roleLevel "" keeps the earlier
        // level, while roleLevel "12" replaces it. submitType plays no part in the merge.
        for (Map.Entry<String, String> entry : info.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().equals("")) {
                mServerRole.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private String serverRole(String key) {
        String value = mServerRole.get(key);
        return value == null ? "" : value;
    }

    public String getServerId() {
        return serverRole("serverId");
    }

    public String getServerName() {
        return serverRole("serverName");
    }

    public String getRoleId() {
        return serverRole("roleId");
    }

    public String getRoleName() {
        return serverRole("roleName");
    }

    public String getRoleLevel() {
        return serverRole("roleLevel");
    }

    public String getRoleCreateTime() {
        return serverRole("roleCreateTime");
    }

    public boolean isPaying() {
        return mPaying;
    }

    protected void setPaying(boolean paying) {
        mPaying = paying;
    }

    /**
     * 服务端下单，成功后打开支付界面NBPay；下单失败返回303
     */
    protected void pay(final NBPayInfo payInfo, final NBResult nbResult) {
        // mPaying turns true before the order request. Only the failure branch resets it here; on
        // success it stays true while NBPay starts.
        mPaying = true;
        Map<String, String> params = new HashMap<>();
        params.put("uid", mUid);
        params.put("token", mToken);
        params.put("cp_order_id", payInfo.getCpOrderId());
        params.put("goods_id", payInfo.getGoodsId());
        params.put("goods_name", payInfo.getGoodsName());
        params.put("goods_desc", payInfo.getGoodsDesc());
        params.put("order_amount", payInfo.getOrderAmount() + "");
        params.put("unit_name", payInfo.getUnitName());
        params.put("goods_num", payInfo.getGoodsNum() + "");
        params.put("coin_num", payInfo.getGoinNum() + "");
        params.put("cp_extra", payInfo.getCpExtra());
        // Server and role fields come from the last submitted values, or "" if none were
        // submitted.
        params.put("server_id", getServerId());
        params.put("server_name", getServerName());
        params.put("role_id", getRoleId());
        params.put("role_name", getRoleName());
        params.put("role_level", getRoleLevel());
        // The loading dialog blocks input until the answer arrives, and both callbacks hide it
        // first.
        NBLoading.getInstance().setLable("下单中...").show();
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/pf/order/create", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                NBLoading.getInstance().hide();
                JSONObject data = result.optJSONObject("data");
                // Success without data is routed to onFailed, so it reports 303 and clears
                // mPaying.
                if (data == null) {
                    onFailed(result);
                    return;
                }
                new NBPay(mActivity, payInfo, data, nbResult).start();
            }

            @Override
            public void onFailed(JSONObject result) {
                NBLoading.getInstance().hide();
                NBUtils.log(TAG, "下单失败:" + result);
                mPaying = false;
                nbResult.onResult(303, NBResult.DEFAULT_RESULT);
            }
        });
    }

    /**
     * 无界面版的请求：成功返回successCode，失败返回failedCode，附带code和msg（账号检查还附带data和is_bind_mobile）
     */
    private void post(String uri, Map<String, String> params, final int successCode, final int failedCode, final NBResult nbResult) {
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + uri, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                // successCode 406 marks the bind-check call, which alone gets data and
                // is_bind_mobile in the map.
                nbResult.onResult(successCode, resultMap(result, successCode == 406));
            }

            @Override
            public void onFailed(JSONObject result) {
                nbResult.onResult(failedCode, resultMap(result, successCode == 406));
            }
        });
    }

    private static Map<String, String> resultMap(JSONObject result, boolean withBind) {
        Map<String, String> map = new HashMap<>();
        // A null result maps to code "999" and an empty msg.
        map.put("code", result == null ? "999" : result.optString("code"));
        map.put("msg", result == null ? "" : result.optString("msg"));
        if (withBind) {
            JSONObject data = result == null ? null : result.optJSONObject("data");
            // data is passed on as its JSON text, or "" when absent.
            map.put("data", data == null ? "" : data.toString());
            map.put("is_bind_mobile", data == null ? "" : data.optString("is_bind_mobile"));
        }
        return map;
    }

    /**
     * 获取绑定手机的验证码（无界面版）：成功405，失败404
     */
    protected void getAuthCode(String mobile, String validstr, NBResult nbResult) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("validstr", validstr);
        params.put("codetype", "bind");
        params.put("uid", mUid);
        params.put("token", mToken);
        post(PassportConst.PHONE_CODE, params, 405, 404, nbResult);
    }

    /**
     * 绑定手机（无界面版）：成功402，失败403
     */
    protected void bindMobile(String mobile, String validstr, String authCode, NBResult nbResult) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("validstr", validstr);
        params.put("smscode", authCode);
        params.put("uid", mUid);
        params.put("token", mToken);
        params.put("replace", "0");
        post(PassportConst.PHONE_BIND, params, 402, 403, nbResult);
    }

    /**
     * 账号是否绑定手机：成功406，失败407
     */
    protected void bindMobileCheck(String uid, String token, NBResult nbResult) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token", token);
        post(PassportConst.IS_BIND, params, 406, 407, nbResult);
    }

    public boolean isPhoneLogin() {
        return mPhoneLogin;
    }

    public boolean isPhoneReg() {
        return mPhoneReg;
    }

    public void setPhoneReg(boolean phoneReg) {
        mPhoneReg = phoneReg;
    }

    public String getKefuAppkey() {
        return mKefuAppkey;
    }

    public String getKefuUrl() {
        return mKefuUrl;
    }

    public String getPopUrl() {
        return mPopUrl;
    }

    /**
     * 给页面地址加上当前用户和签名参数
     */
    public String getUrl(String url, String extra) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", mUid);
        params.put("token", mToken);
        StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? "&" : "?");
        try {
            // Every key and value from the common parameter map, including uid and token, is
            // URL-encoded as UTF-8 and followed by "&".
            for (Map.Entry<String, String> entry : NBHTTP.getCommonReqParams(params).entrySet()) {
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8")).append("&");
            }
        } catch (Exception e) {
            NBUtils.log(TAG, "getUrl:" + e);
        }
        // Drops the trailing "&". If no pair was appended, this drops the "?" or "&" separator
        // instead.
        sb.setLength(sb.length() - 1);
        // extra is appended as given, without encoding.
        if (!extra.equals("")) {
            sb.append("&").append(extra);
        }
        return sb.toString();
    }

    public List<NBMMItemResp> getMenu() {
        return mMenu;
    }

    public String getMenuUrl(int i) {
        // Reads the list directly, so an index outside the menu throws IndexOutOfBoundsException.
        return mMenuUrls.get(i);
    }

    public int getMenuIndex() {
        return mMenuIndex;
    }

    public void setMenuIndex(int menuIndex) {
        mMenuIndex = menuIndex;
    }

    public int getKefuIndex() {
        return mKefuIndex;
    }

    public LeftPopupWindows getLeftPopupWindows() {
        return mLeftPopupWindows;
    }

    protected void setLeftPopupWindows(LeftPopupWindows leftPopupWindows) {
        mLeftPopupWindows = leftPopupWindows;
    }

    // 生命周期
    protected void onStart() {
        NBUtils.log(TAG, "onStart");
    }

    protected void onRestart() {
        NBUtils.log(TAG, "onRestart");
    }

    protected void onPause() {
        NBUtils.log(TAG, "onPause");
    }

    protected void onResume() {
        NBUtils.log(TAG, "onResume");
    }

    protected void onStop() {
        NBUtils.log(TAG, "onStop");
    }

    /**
     * Activity销毁：关闭加载框，下次启动重新初始化
     */
    protected void onDestory() {
        // The loading dialog is hidden while its activity still exists. With mActivity null
        // afterwards, NBLoading.show does nothing until initBefore stores a new activity.
        NBLoading.getInstance().hide();
        logout();
        mInited = false;
        mPaying = false;
        mActivity = null;
    }

    protected void finish() {
        NBUtils.log(TAG, "finish");
    }

    protected void onNewIntent(Intent intent) {
        NBUtils.log(TAG, "onNewIntent:" + intent);
    }

    protected void onAttachedToWindow() {
        NBUtils.log(TAG, "onAttachedToWindow");
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        NBUtils.log(TAG, "onActivityResult:" + requestCode + "/" + resultCode);
    }

    protected void onConfigurationChanged(Configuration newConfig) {
        NBUtils.log(TAG, "onConfigurationChanged");
    }

    protected void onWindowFocusChanged(boolean hasFocus) {
        NBUtils.log(TAG, "onWindowFocusChanged:" + hasFocus);
    }

    protected void onSaveInstanceState(Bundle outState) {
        NBUtils.log(TAG, "onSaveInstanceState");
    }
}
