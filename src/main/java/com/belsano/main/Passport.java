/*
 * Holds the account session as a process-wide singleton whose state lives in static fields filled
 * by sdkInit, so sdkInit must run before any other method. sdkInit keeps the activity and result
 * callback, opens three SecurePreferences stores (user list plus last user, passwords keyed by
 * username, tokens keyed by a prefix plus username) and asks the server for this device's users,
 * adding any without a stored password. login chooses between the full login dialog and automatic
 * login from the stored last user. Each show…View method dismisses and replaces the single tracked
 * dialog, and login dialogs call back into loginSuccess, which reports code 200 with uid, token
 * and isReg.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtils;
import com.securepreferences.SecurePreferences;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户账号对象（单例），一切账号相关操作都通过这里进行实现的。
 */
public class Passport {

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * 初始化相关处理的代码段
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    /**
     * 日志文件标识（此TAG明确指明了，仅用于Passport.java这个类的日志输出）
     */
    private static final String TAG = "Passport";

    /**
     * 私有，用于实现此类为单例的静态变量
     */
    private static Passport sInstance;

    /**
     * SDK上下文
     */
    private static Activity sContext;
    /**
     * 当前正在显示的Dialog（永远只有一个显示）
     */
    private static Dialog sCurrDialog;
    /**
     * 当前Passport是否正在登录中，防止多次重复执行登录动作
     */
    private static Boolean sIsLogining;
    /**
     * hostPref
     */
    private static SecurePreferences sPref;
    /**
     * pwd jiami Pref
     */
    private static SecurePreferences sPwdPref;
    /**
     * Token SecurePreferences
     */
    private static SecurePreferences sLoginToken;

    /**
     * 防止此类被外部new
     */
    private Passport() {
    }

    /**
     * 返回Passport全局单例
     *
     * @return
     */
    public static synchronized Passport getInstance() {
        // Created on the first call; every caller shares this instance and all of its static
        // state.
        if (sInstance == null) {
            synchronized (Passport.class) {
                if (sInstance == null) {
                    sInstance = new Passport();
                }
            }
        }
        return sInstance;
    }

    /**
     * SDK初始化，获取sContext，并初始化SharedPreferences，并获取本设备登录过的用户列表
     *
     * @param p_context  上下文
     * @param p_nbResult 结果回调
     */
    public void sdkInit(Activity p_context, NBResult p_nbResult) {
        NBUtils.log(TAG, "sdkInit");

        // Overwrites all static state, so a second sdkInit rebinds the activity, callback and
        // stores and resets the login-in-progress flag.
        sContext = p_context;
        sNBResult = p_nbResult;
        // A plain Dialog that is never shown, so the isShowing checks in the show methods have
        // something to test before any real dialog exists.
        sCurrDialog = new Dialog(sContext);
        sIsLogining = false;
        sPref = new SecurePreferences(sContext, PassportConst.SECURE_PREFERENCES_FILE);
        sPwdPref = new SecurePreferences(sContext, PassportConst.SECURE_PREFERENCES_PWD_FILE);
        sLoginToken = new SecurePreferences(sContext, PassportConst.SECURE_PREFERENCES_TOKEN);

        // No extra fields are added; the request carries only the common parameters.
        Map<String, String> extParams = new HashMap<String, String>();

        Map<String, String> reqParams = NBHTTP.getCommonReqParams(extParams);

        NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.UDID_USERS_URI, reqParams,
                new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONArray jsonData = result.optJSONArray("data");
                        if (jsonData == null) {
                            jsonData = new JSONArray();
                        }
                        // Walks the array from last to first because addUser puts each name at the
                        // front; on a device with no stored users, a server list [a, b] adds b
                        // then a, giving [a, b].
                        for (int i = jsonData.length() - 1; i >= 0; i--) {
                            JSONObject user = jsonData.optJSONObject(i);
                            String username = user.optString("username");
                            // The fp value is stored as that user's password entry; a missing fp
                            // is stored as an empty string.
                            String fp = user.optString("fp", "");

                            NBUtils.log(TAG, "udid_users:" + username);
                            // 本地无此用户记录，添加到用户列表
                            if (getPwd(username).equals("")) {
                                NBUtils.log(TAG, "new save:" + username);
                                addUser(username, fp, false);
                            }
                        }

                        // 100 is reported after the loop and 101 when the request fails; neither
                        // path changes the last user.
                        sNBResult.onResult(100, NBResult.DEFAULT_RESULT);
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        NBUtils.log(TAG, "获取udid users请求失败:" + result);
                        sNBResult.onResult(101, NBResult.DEFAULT_RESULT);
                    }
                });
    }

    /**
     * 登录处理，包含：手动登录、自动登录（有最后一个登录用户）、已登录用户选择登录
     */
    protected void login() {
        // 判断是否有正在进行的登录
        if (sIsLogining) {
            NBUtils.log(TAG, "正在登录中，请勿重复执行登录");
        } else {
            // The flag is cleared only by loginSuccess or by a new sdkInit.
            sIsLogining = true;

            // 判断是否有最后一个登录用户
            String pwdLastUser = lastUser();
            // A stored password takes priority; the saved token is used only when no password
            // exists for that user.
            String pwdLastPwd = getPwd(pwdLastUser);
            if (pwdLastPwd.equals("")) {
                pwdLastPwd = getToken(pwdLastUser);
            }
            // An empty last user also gives an empty password and token lookup, so either
            // condition leads to the full login dialog.
            if (pwdLastUser.equals("") || pwdLastPwd.equals("")) {
                // 打开全功能登录界面
                showLoginView();
            } else {
                // 自动登录最后登录用户
                showAutoLoginView(pwdLastUser, pwdLastPwd);
            }
        }
    }

    /**
     * 登出处理，清除最后登录用户
     */
    protected void logout() {
        // Only forgets which user was last; the user list, passwords and tokens stay, and the next
        // login opens the full login dialog.
        clearLastUser();
    }

    /**
     * 提示暂不支持此支付方式
     */
    protected void pay(String sdkOrderId, String cpOrderId, String goodsId) {
        // The arguments are ignored; this always shows a toast and reports 301.
        Toast.makeText(sContext, "暂不支持此支付方式，请联系客服.", Toast.LENGTH_LONG).show();
        sNBResult.onResult(301, NBResult.DEFAULT_RESULT);
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * 界面显示的代码段
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    /**
     * 显示全功能登录界面
     */
    protected void showLoginView() {
        NBUtils.log(TAG, "showLoginView");
        // Each show method follows this pattern: dismiss the tracked dialog if visible, then
        // replace sCurrDialog, so only one passport dialog is tracked at a time.
        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportLogin(sContext);
        sCurrDialog.show();
    }

    /**
     * 显示手机登录界面
     */
    protected void showPhoneLoginView() {
        NBUtils.log(TAG, "showPhoneLoginView");
        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportPhoneReg(sContext);
        sCurrDialog.show();
    }


    /**
     * 显示自动登录界面（成功自动关闭，失败会回到手动登录）
     *
     * @param p_username
     * @param p_password
     */
    protected void showAutoLoginView(String p_username, String p_password) {
        NBUtils.log(TAG, "showAutoLoginView:" + p_username);
        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportAutoLogin(sContext, p_username, p_password);
        sCurrDialog.show();
    }

    /**
     * 显示注册界面
     */
    protected void showRegView() {
        NBUtils.log(TAG, "showRegView");
        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportReg(sContext);
        sCurrDialog.show();
    }

    /**
     * 显示修改密码界面
     */
    protected void showEditPwdView(Context p_context, int code, String authCode, String phoneOrMail) {
        NBUtils.log(TAG, "showEditPwdView:" + code + '/' + authCode + '/' + phoneOrMail);
        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        // The dialog is built on the stored sContext, not on p_context.
        sCurrDialog = new PassportEditPwd(sContext, code, authCode, phoneOrMail);
        sCurrDialog.show();
    }

    /**
     * 显示帐号找回主界面
     */
    protected void showRetrieveAccountView() {
        NBUtils.log(TAG, "showRetrieveAccountView");
        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportRetrieveAccount(sContext);
        sCurrDialog.show();
    }

    /**
     * 显示忘记密码主界面(C方案)
     */
    protected void showRetrievePwdView() {
        NBUtils.log(TAG, "showRetrievePwdView");
        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportRetrievePwd(sContext);
        sCurrDialog.show();
    }

    /**
     * 显示忘记密码主界面(A方案)
     */
    protected void showRetrievePwdAView() {
        NBUtils.log(TAG, "showRetrievePwdAView");
        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportRetrievePwdA(sContext);
        sCurrDialog.show();
    }

    /**
     * 显示忘记密码修改界面(B方案)
     */
    protected void showRetrievePwdBView(int code, String phone, String mail) {
        NBUtils.log(TAG, "showRetrievePwdBView");
        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportRetrievePwdB(sContext, code, phone, mail);
        sCurrDialog.show();
    }

    /**
     * 显示手机绑定界面
     */
    protected void showPhoneBindView(String uid, String token) {
        NBUtils.log(TAG, "showPhoneBindView");
        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportPhoneBind(sContext, uid, token);
        sCurrDialog.show();
    }

    /**
     * 验证界面
     */
    protected void showRetrievePwdBVerify(int code, String phoneOrMail) {
        NBUtils.log(TAG, "showPhoneBindView");
        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportRetrievePwdBVerify(sContext, code, phoneOrMail);
        sCurrDialog.show();
    }

    /**
     * PassportEditPwd使用，用于返回登录成功值
     */
    protected void editPwdSuccess(String p_username, String p_password) {
        // 返回到登录界面
        showLoginView();
    }

    /**
     * 用于向外抛出登录成功数据
     *
     * @param p_uid
     * @param p_token
     */
    protected void loginSuccess(String p_uid, String p_token, Boolean isReg, String isBind) {
        // The dialog is dismissed before the result is reported, so the caller's 200 handler runs
        // with no passport dialog showing.
        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        Map<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("uid", p_uid);
        userInfo.put("token", p_token);
        // isReg is sent as the string "1" or "0"; uid and token are passed through as given.
        userInfo.put("isReg", isReg ? "1" : "0");

        sNBResult.onResult(200, userInfo);

        // The flag is cleared only after the callback, so a login started from inside the 200
        // handler is ignored as already in progress.
        sIsLogining = false;
        // isBind must not be null; exactly "1" opens the phone-binding dialog after the result has
        // been sent.
        if (isBind.equals("1")) {
            showPhoneBindView(p_uid, p_token);
        }
    }

    /**
     * Set by sdkInit and used for every result this class reports, from init, pay and
     * loginSuccess.
     */
    private static NBResult sNBResult;

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * 已登录用户管理处理的代码段
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    /**
     * 所有已登录的用户名
     *
     * @return LinkedList<String>
     */
    protected LinkedList<String> getUsers() {
        LinkedList<String> tmpUsers = new LinkedList<String>();

        try {
            // The list is stored as a JSON array string; a missing key gives an empty list, and an
            // unreadable value shows a toast and returns the names read before the error.
            String dbUsers = sPref.getString(PassportConst.KEY_ALL_LOGIN_USERS, "[]");
            JSONArray usersList = new JSONArray(dbUsers);
            for (int i = 0; i < usersList.length(); i++) {
                tmpUsers.add(usersList.getString(i));
            }
        } catch (Exception e) {
            Toast.makeText(sContext, "已登录用户获取异常", Toast.LENGTH_SHORT).show();
        }

        return tmpUsers;
    }

    /**
     * 最后成功登录的用户
     *
     * @return
     */
    protected String lastUser() {
        // Returns "" when no last user is stored, which login treats as having no auto-login
        // candidate.
        return sPref.getString(PassportConst.KEY_LAST_USERNAME, "");
    }

    /**
     * 用户名对应的密码（已免加密，此处返回的是普通的明文密码字符串）
     *
     * @param p_username
     * @return
     */
    protected String getPwd(String p_username) {
        // Returns "" when nothing is stored; callers treat "" as having no password.
        return sPwdPref.getString(p_username, "");
    }

    /**
     * 获取用户登录返回token：用来过期自动登录功能
     *
     * @param p_username
     * @return
     */
    protected String getToken(String p_username) {
        // Token keys are the prefix followed directly by the username, e.g. KEY_LOGIN_TOKEN +
        // "user1".
        return sLoginToken.getString(PassportConst.KEY_LOGIN_TOKEN + p_username, "");
    }

    /**
     * 添加用户登录返回token：用来过期自动登录功能
     *
     * @param p_username
     * @param p_token
     */
    protected boolean addToken(String p_username, String p_token) {
        // commit writes synchronously and returns whether the write succeeded.
        return sLoginToken.edit().putString(PassportConst.KEY_LOGIN_TOKEN + p_username, p_token).commit();
    }

    /**
     * 清空用户登录返回token：用来过期自动登录功能
     *
     * @param p_username
     * @return
     */
    protected boolean clearToken(String p_username) {
        return sLoginToken.edit().remove(PassportConst.KEY_LOGIN_TOKEN + p_username).commit();
    }

    /**
     * 增加一个用户
     * 先加用户名、密码。
     * 需要时设为最后登录用户。
     * 再加用户，若用户已存在，要先提前。
     *
     * @param p_username
     * @param p_password
     */
    protected Boolean addUser(String p_username, String p_password, Boolean isLastUser) {
        // The password is always written, replacing any earlier one, and its commit result is not
        // part of the return value.
        sPwdPref.edit().putString(p_username, p_password).commit();
        if (isLastUser) {
            sPref.edit().putString(PassportConst.KEY_LAST_USERNAME, p_username).commit();
        }

        LinkedList<String> tmpUsers = getUsers();
        // Removing first keeps each name once; e.g. [a, b, c] with b added becomes [b, a, c].
        tmpUsers.remove(p_username);
        tmpUsers.addFirst(p_username);

        // The return value reflects only whether the list was saved.
        return saveUsers(tmpUsers);
    }

    /**
     * 清空最后登录用户
     */
    protected Boolean clearLastUser() {
        return sPref.edit().remove(PassportConst.KEY_LAST_USERNAME).commit();
    }

    /**
     * 移除一个用户
     * 将用户从用户列表移除
     * 清除Password
     * 如果是最后登录用户，一并清除最后登录用户
     *
     * @param p_username
     */
    protected Boolean removeUser(String p_username) {
        // 先清除密码，清除不存在的密码和key也没有影响
        clearPwd(p_username);
        // 最后登录用户为此用户则清空最后登录用户
        if (lastUser().equals(p_username)) {
            // Same removal as clearLastUser.
            sPref.edit().remove(PassportConst.KEY_LAST_USERNAME).commit();
        }

        // The token is left in place; only the password, the last-user entry and the list entry
        // are removed.
        LinkedList<String> tmpUsers = getUsers();
        tmpUsers.remove(p_username);
        return saveUsers(tmpUsers);
    }

    /**
     * 移除用户密码
     *
     * @param p_username
     * @return
     */
    protected Boolean clearPwd(String p_username) {
        return sPwdPref.edit().remove(p_username).commit();
    }

    /**
     * 保存用户列表
     *
     * @param p_users
     * @return
     */
    protected Boolean saveUsers(LinkedList<String> p_users) {
        Boolean isSaved = false;
        try {
            // The JSON array keeps list order, so the most recently added name is stored first.
            String jsonArray = new JSONArray(p_users).toString();
            isSaved = sPref.edit().putString(PassportConst.KEY_ALL_LOGIN_USERS, jsonArray).commit();
        } catch (Exception e) {
            isSaved = false;
        }
        return isSaved;
    }

}
