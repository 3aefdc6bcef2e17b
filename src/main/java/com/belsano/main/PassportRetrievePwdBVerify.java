/*
 * Runs the two-step code check for password recovery: request a code to a phone or email, then
 * submit that code to get an auth code. Get-code reads the input field and posts to PHONE_CODE or
 * EMAIL_CODE; on code 200 it sends a message to mHandler, which disables the button and runs a
 * countdown from the server's delay. Next posts the same address with the typed vcode to the
 * matching verify endpoint and, on 200, hands the auth_code and address to Passport's
 * edit-password view. mCode 0 means phone throughout, while other values mean email in most
 * places.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBUtils;
import com.belsano.manifest.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportRetrievePwdBVerify extends Dialog {
	private static final String TAG = "PassportRetrievePwdBVerify";
	private static Activity sContext;
	// 邮箱或者手机号 文本框内容
	private String etPhoneOrMail;
	private EditText mPhoneOrMailEdit;
	private int mCode;
	// 邮箱或者手机号
	private String mPhoneOrMail;

	private TextView tvPhoneOrMail;

	// 获取验证码--按钮
	private Button mGetCode;
	/**
	 * The endpoint path is chosen on each click and appended to SDK_HOST; get-code sets it only
	 * for mCode 0 or 1.
	 */
	private String mUrl;
	// 验证码
	private EditText mAuthCode;
	private TextView tvPhoneOrMail2;
	private Handler mHandler;
	public PassportRetrievePwdBVerify(Context context,int code, String phoneOrMail) {
		super(context);
		NBUtils.log(TAG, "PassportRetrievePwdBVerify" + "  code：  "  + code + "/phoneOrMail:  " + phoneOrMail);
		sContext = (Activity) context;
		mCode = code;
		mPhoneOrMail = phoneOrMail;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// Dialog的标题不显示
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Dialog点击空白处不会dismiss
		this.setCancelable(false);
		this.setContentView(R.layout.passport_retrieve_pwd_b_verify);
		mPhoneOrMailEdit = (EditText) this.findViewById(R.id.etPhoneOrMail);
		tvPhoneOrMail = (TextView) this.findViewById(R.id.tvPhoneOrMail);
		// The value passed in is only displayed; requests use what the user types into
		// mPhoneOrMailEdit.
		tvPhoneOrMail.setText(mPhoneOrMail);
		tvPhoneOrMail2 = (TextView)this.findViewById(R.id.tvPhoneNumber);
		if (mCode == 0) {
			tvPhoneOrMail2.setText("手机号");
		}else{
			tvPhoneOrMail2.setText("邮箱");
		}
		mGetCode = (Button) this.findViewById(R.id.btGetCode);
		mGetCode.setOnClickListener(btGetCodeClick());
		this.findViewById(R.id.nextBtn).setOnClickListener(nextClick());
		this.findViewById(R.id.retrievePwdRelativeL).setOnClickListener(backClick());
		mAuthCode = (EditText) this.findViewById(R.id.etAuthCode);

		// 发送验证码成功后按钮倒计时
		mHandler = new Handler() {
			// The handler is created in onCreate on the UI thread, so this runs on that thread's
			// looper no matter which thread sends the message.
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 200:
					int delay = msg.getData().getInt("delay");
	                mGetCode.setClickable(false);
					mGetCode.setEnabled(false);
					mGetCode.setBackgroundResource(R.drawable.btn_getcode_shape2);
					// Example: a delay of 60 runs for 60000 ms with 1000 ms ticks, showing about
					// 60 down to 1 seconds through integer division; a missing delay gives 0, and
					// onFinish re-enables the button at once.
					new CountDownTimer(delay * 1000, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {
							mGetCode.setText(millisUntilFinished / 1000 + "秒后可重新获取");
						} 

						@Override
						public void onFinish() {
							// Restores clickability, label and background so the user can request
							// another code.
							mGetCode.setClickable(true);
							mGetCode.setText("获取验证码");
							mGetCode.setEnabled(true);
							mGetCode.setBackgroundResource(R.drawable.btn_getcode_shape1);
						}
					}.start();
					break;
				}

			};
		};

	}

	// 获取验证码--点击事件-- 有延时--倒计时
	private View.OnClickListener btGetCodeClick() {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 获取 发送验证码-- 邮箱或者手机号--文本框
				etPhoneOrMail = mPhoneOrMailEdit.getText().toString();
				Map<String, String> reqParams = new HashMap<String, String>();
				reqParams.put("codetype", "findpass");

				switch (mCode) {
				case 0://手机号
					reqParams.put("mobile", etPhoneOrMail);
					mUrl = PassportConst.PHONE_CODE;
					break;

				case 1://邮箱
					reqParams.put("email", etPhoneOrMail);
					mUrl = PassportConst.EMAIL_CODE;
					break;
				}

				NBHTTP.getInstance().post(PassportConst.SDK_HOST + mUrl,
						NBHTTP.getCommonReqParams(reqParams), new NBHTTPResult() {
							@Override
							public void onSuccess(JSONObject result) {
								JSONObject jsonData = result.optJSONObject("data");
                                // A reply with no data object goes to onFailed even if its code is
                                // 200.
                                if (jsonData == null){
									onFailed(result);
                                    return;
                                }else {
									int code = result.optInt("code");
									int delay = jsonData.optInt("delay");
									String msg = result.optString("msg");

									switch (code) {
									case 200:
										// 发送成功 弹出toast
										mAuthCode.requestFocus();

										// mHandler reads only what and the delay bundle; what
										// stays 200 so it matches the handler's case.
										Message msg200 = new Message();
										msg200.what = code;
										Bundle mBundle = new Bundle();
										mBundle.putInt("delay", delay);
										msg200.setData(mBundle);
										mHandler.sendMessage(msg200);
										Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
										break;
									default:
										Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
										break;
									}
								}
							}
							public void onFailed(JSONObject result){
								String msg = result.optString("msg");
								// Code 999 swaps in a fixed get-code failure text ending in
								// "(999)".
								if (result.optInt("code") == 999) {
									msg = "获取验证码失败，请重试"+"(999)";
								}
								Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
							};
						});
			}

		};
	}

	private View.OnClickListener backClick(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Passport.getInstance().showLoginView();
			}
		};
	}
	
	// 下一步按钮 ---点击事件
	private View.OnClickListener nextClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = mAuthCode.getText().toString();
				Map<String, String> reqParams = new HashMap<String, String>();
				reqParams.put("codetype", "findpass");

				// mCode 0 uses the mobile key and the phone verify path; every other value uses
				// email.
				if (mCode == 0) {
					// etPhoneOrMail holds the address captured at the last get-code click, not the
					// field's current text, and is null if get-code was never clicked.
					reqParams.put("mobile", etPhoneOrMail);
					reqParams.put("vcode", code);
					mUrl = PassportConst.PHONE_CODE_VERIFY;
				} else {
					reqParams.put("email", etPhoneOrMail);
					reqParams.put("vcode", code);
					mUrl = PassportConst.EMAIL_CODE_VERIFY;
				}

				NBHTTP.getInstance().post(PassportConst.SDK_HOST + mUrl,
						NBHTTP.getCommonReqParams(reqParams), new NBHTTPResult() {
					@Override
					public void onSuccess(JSONObject result) {
						JSONObject jsonData = result.optJSONObject("data");
                        if (jsonData == null){
							onFailed(result);
                            return;
                        }else {
							int code = result.optInt("code");
							String msg = result.optString("msg");
							switch (code) {
							case 200:
								// 成功 请求成功 跳转下个页面 带上Authcode
								String authCode = jsonData.optString("auth_code");
								// optString gives "" if auth_code is missing, and that empty
								// string is still passed on.
								Passport.getInstance().showEditPwdView(sContext, mCode, authCode, etPhoneOrMail);
								break;
							default:
								NBUtils.log(TAG, "校验用户提交的验证码 code:"+code);
								Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
								break;
							}
						}
					}
					public void onFailed(JSONObject result){
						String msg = result.optString("msg");
						// For code 999 on the verify call, the same get-code failure text is
						// shown.
						if (result.optInt("code") == 999) {
							msg = "获取验证码失败，请重试"+"(999)";
						}
						Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
					};
				});
			}
		};
	}
}
