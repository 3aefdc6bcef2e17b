/*
 * Non-cancelable dialog that logs in the stored last user while showing the name, and acts on the
 * answer no sooner than 1.5 seconds after showing. show starts a timer and the login request
 * together, and whichever finishes second runs checkLoginResult, coordinated through mLoginResult
 * and mStartCheckLogin. Code 200 hands uid, token and mobile_bind to Passport.loginSuccess; any
 * other code shows the message and falls back to the full login dialog, clearing stored data first
 * for codes 999 and 406. The switch-user button stops the pending check and returns to manual
 * login.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBUtils;
import com.belsano.manifest.R;
import com.qiyukf.unicorn.api.Unicorn;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PassportAutoLogin extends Dialog {

    /**
     * 日志文件标识
     */
    private static final String TAG = "Passport";

    /**
     * 当前的Activity
     */
    private static Activity sContext;

    private String mLastUsername;
    private String mLastPassword;

    /**
     * A daemon timer, so it does not keep the process alive; it is cancelled and set to null when
     * the user switches account.
     */
    private Timer mTimer;

    public PassportAutoLogin(Context p_context, String p_username, String p_password) {
        super(p_context);
        // The context must be an Activity, since the check is posted with runOnUiThread; the cast
        // throws otherwise.
        sContext = (Activity) p_context;
        mLastUsername = p_username;
        // Holds either the stored password or the saved token, whichever Passport.login found.
        mLastPassword = p_password;
    }

    /**
     * Set when the timer fires before any reply, telling the network callback to run the check
     * itself.
     */
    private Boolean mStartCheckLogin = false;
    private JSONObject mLoginResult;

    @Override
    protected void onCreate(Bundle p_savedInstanceState) {
        super.onCreate(p_savedInstanceState);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back cannot dismiss it; only a result or the switch button leads away from this dialog.
        this.setCancelable(false);
        this.setContentView(R.layout.passport_autologin);

        TextView uView = (TextView) this.findViewById(R.id.username);
        uView.setText(mLastUsername);

        this.findViewById(R.id.switchUsername).setOnClickListener(switchUsername());
    }

    @Override
    public void show() {
        NBUtils.log(TAG, "PassportAutoLogin.show");
        super.show();

        // The 1.5 s delay is a minimum display time: a reply at 0.4 s waits in mLoginResult until
        // the timer fires, while a reply at 3 s finds mStartCheckLogin already set and runs the
        // check itself.
        mTimer = new Timer(true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the check is posted to the UI thread,
                // where it may show toasts and dialogs.
                sContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkLoginResult();
                    }
                });
            }
        }, 1500);

        Map<String, String> extParams = new HashMap<String, String>();
        extParams.put("username", mLastUsername);
        // When no password is stored this field carries the saved token.
        extParams.put("password", mLastPassword);

        Map<String, String> reqParams = NBHTTP.getCommonReqParams(extParams);

        NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.LOGIN_URI, reqParams, new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                // Failures are stored the same way, so checkLoginResult decides by the code field
                // alone.
                mLoginResult = result;
                // The check runs here only when the timer has already fired.
                if (mStartCheckLogin) {
                    checkLoginResult();
                }
            }

            @Override
            public void onFailed(JSONObject result) {
                mLoginResult = result;
                if (mStartCheckLogin) {
                    checkLoginResult();
                }
            }
        });
    }

    private void checkLoginResult() {
        if (mLoginResult == null) {
            mStartCheckLogin = true;
        } else {
            // A reply with no code field counts as 999.
            int code = mLoginResult.optInt("code", 999);
            String msg = mLoginResult.optString("msg");

            if (code == 200) {
                JSONObject jsonData = mLoginResult.optJSONObject("data");
                String uid = jsonData.optString("uid");
                String token = jsonData.optString("token");
                // Passed through as a string; "1" opens the phone-binding dialog in loginSuccess,
                // and isReg is always false here.
                String isBind = jsonData.optString("mobile_bind");
                // 是否绑定手机号
                Passport.getInstance().loginSuccess(uid, token, false, isBind);
            } else {
                // code=999:登录返回失败，清空最后登录用户
                // code=406:密码错误，清除密码和token
                if (code == 999) {
                    // For 999 the password is kept but the user is no longer the last user, and
                    // the server message is replaced with a fixed text.
                    Passport.getInstance().clearLastUser();
                    Passport.getInstance().clearToken(mLastUsername);
                    msg = "自动登录失败(999)";
                } else if (code == 406) {
                    // For 406 the last-user entry stays, so the next login finds neither password
                    // nor token and opens the full login dialog.
                    Passport.getInstance().clearPwd(mLastUsername);
                    Passport.getInstance().clearToken(mLastUsername);
                }

                Toast toast = Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // 请求失败显示登录界面
                Passport.getInstance().showLoginView();
            }
        }
    }

    private View.OnClickListener switchUsername() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View p_view) {
                // Clearing the flag keeps a late network reply from running the check, and
                // cancelling the timer stops the scheduled one.
                mStartCheckLogin = false;
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                Unicorn.logout();
                // 返回到登录界面
                String username = Passport.getInstance().lastUser();
                // Moves the current user to the front of the saved list and rewrites the password
                // with its own value before the last-user entry and token are cleared.
                Passport.getInstance().addUser(username, Passport.getInstance().getPwd(username), true);

                Passport.getInstance().clearLastUser();
                Passport.getInstance().clearToken(username);
                Passport.getInstance().showLoginView();
            }
        };
    }

}
