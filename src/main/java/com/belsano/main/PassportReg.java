/*
 * Shows a non-cancelable account registration dialog with two routes. Regular registration posts
 * the typed username and both passwords. Quick registration posts only the common request
 * parameters, and the server supplies the credentials. Either success saves the username and
 * password from the reply through Passport, then reports the login with true. Failures show a
 * centred toast, with code 999 replaced by a fixed message. Two toggle buttons switch each
 * password field between two input types and swap their icons.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBUtils;
import com.belsano.manifest.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportReg extends Dialog {

	private static final String TAG = "Passport";
	/**
	 * Static and shared by every instance; each construction overwrites it and casts the context,
	 * which throws unless it is an Activity.
	 */
	private static Activity sContext = null;

	private EditText mUsername;
	private EditText mPassword1;
	private EditText mPassword2;

	public PassportReg(Context context) {
		super(context);
		sContext = (Activity) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Logged before super.onCreate, so it appears even if setup fails later.
		NBUtils.log(TAG, "PassportReg.onCreate");

		super.onCreate(savedInstanceState);

		Window window = this.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back presses do not close the dialog; backBtn returns to the login view.
		this.setCancelable(false);

		this.setContentView(R.layout.passport_reg);

		// back to login-view
		findViewById(R.id.backBtn).setOnClickListener(backBtnClick());
		// reg button
		findViewById(R.id.regBtn).setOnClickListener(regBtnClick());
		// 快速注册
		findViewById(R.id.qregBtn).setOnClickListener(qregBtnClick());

		// toggle password
		findViewById(R.id.pwdToggleBtn1).setOnClickListener(pwdToggleOneBtnClick());
		findViewById(R.id.pwdToggleBtn2).setOnClickListener(pwdToggleTwoBtnClick());

		mUsername = (EditText) findViewById(R.id.username);
		mPassword1 = (EditText) findViewById(R.id.password1);
		mPassword2 = (EditText) findViewById(R.id.password2);
	}
	
	private View.OnClickListener backBtnClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Passport.getInstance().showLoginView();
			}
		};
	}
	
	// 快速注册
	private View.OnClickListener qregBtnClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				NBLoading.getInstance().setLable("快速注册中...").show();
				Map<String, String> params = new HashMap<String, String>();
				
				// The map is empty, so only the parameters added by getCommonReqParams are sent.
				NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.QUICK_REGISTER_URI, NBHTTP.getCommonReqParams(params),new NBHTTPResult() {
					@Override
					public void onSuccess(JSONObject result) {
						NBLoading.getInstance().hide();
						JSONObject jsonData = result.optJSONObject("data");
						// A reply without data is handled as a failure, showing the top-level msg.
						if (jsonData == null) {
							onFailed(result);
							return;
						}

						String username = jsonData.optString("username");
						String password = jsonData.optString("password");
						String uid = jsonData.optString("uid");
						String token = jsonData.optString("token");
						String isBind = jsonData.optString("mobile_bind");

						// The stored account is the one in the reply, since the user typed nothing
						// for this route.
						Passport.getInstance().addUser(username,password, true);
						NBUtils.log(TAG,"快速注册成功："+username);
						Passport.getInstance().loginSuccess(uid, token,true,isBind);
					}

					@Override
					public void onFailed(JSONObject result) {
						NBLoading.getInstance().hide();
						String msg = result.optString("msg");
						if (result.optInt("code") == 999) {
							msg = "快速注册失败，请稍候再试(999)";
						}
						Toast toast=Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
						// Centred, unlike the default-position toasts of the phone dialogs.
						toast.setGravity(Gravity.CENTER, 0, 0); 
						toast.show();
					}
				});
			}
		};
	}

	private View.OnClickListener pwdToggleOneBtnClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				ImageButton btn = (ImageButton) findViewById(R.id.pwdToggleBtn1);
				// The check is on the exact value 129. A field at 129 becomes 145 with the
				// btn_hide icon; any other value, including a different starting type from the
				// layout, becomes 129 with btn_show.
				if (mPassword1.getInputType() == 129) {
					mPassword1.setInputType(145);
					btn.setImageDrawable(sContext.getResources().getDrawable(R.drawable.btn_hide));
				} else {
					mPassword1.setInputType(129);
					btn.setImageDrawable(sContext.getResources().getDrawable(R.drawable.btn_show));
				}
			}
		};
	}
	private View.OnClickListener pwdToggleTwoBtnClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Same toggle as the first button, applied to the second password field and its
				// own icon.
				ImageButton btn = (ImageButton) findViewById(R.id.pwdToggleBtn2);
				if (mPassword2.getInputType() == 129) {
					mPassword2.setInputType(145);
					btn.setImageDrawable(sContext.getResources().getDrawable(R.drawable.btn_hide));
				} else {
					mPassword2.setInputType(129);
					btn.setImageDrawable(sContext.getResources().getDrawable(R.drawable.btn_show));
				}
			}
		};
	}

	private View.OnClickListener regBtnClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {

				NBUtils.hiddenKeyboard(sContext);

				// The username is trimmed, but the passwords are sent exactly as typed, so
				// surrounding spaces count. The two passwords are not compared before sending.
				String username = mUsername.getText().toString().trim();
				String password = mPassword1.getText().toString();
				String password_repeat = mPassword2.getText().toString();
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", username);
				params.put("password", password);
				params.put("password_repeat", password_repeat);

				NBLoading.getInstance().setLable("注册中...").show();
				NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.REGISTER_URI, NBHTTP.getCommonReqParams(params),new NBHTTPResult() {
					@Override
					public void onSuccess(JSONObject result) {
						NBLoading.getInstance().hide();
						JSONObject jsonData = result.optJSONObject("data");
						if (jsonData == null) {
							onFailed(result);
							return;
						}

						// These locals shadow the typed values, so the saved credentials are the
						// ones the server returned.
						String username = jsonData.optString("username");
						String password = jsonData.optString("password");
						String uid = jsonData.optString("uid");
						String token = jsonData.optString("token");
						String isBind = jsonData.optString("mobile_bind");

						Passport.getInstance().addUser(username,password, true);
						Passport.getInstance().loginSuccess(uid, token,true,isBind);
					}

					@Override
					public void onFailed(JSONObject result) {
						NBLoading.getInstance().hide();
						String msg = result.optString("msg");
						if (result.optInt("code") == 999) {
							msg = "注册失败，请稍候再试(999)";
						}
						Toast toast=Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0); 
						toast.show();
					}
				});
			}
		};
	}

}
