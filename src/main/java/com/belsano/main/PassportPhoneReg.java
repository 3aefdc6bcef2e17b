/*
 * Shows a non-cancelable dialog for signing in with a phone number and SMS code. A flag read from
 * NB at construction only relabels the title and main button for registration; both modes send the
 * same request. A 200 reply to the code request (codetype "login") goes through mHandler, which
 * locks the code button for the server's delay. The main button posts the number and code under a
 * loading overlay. A 200 reply saves the account through Passport and reports the login. Both back
 * controls return to the login view.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.manifest.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportPhoneReg extends Dialog {

	private EditText mPhoneNumber;
	private EditText mAuthCode;
	private String sPNumber = "";
	/**
	 * Static and shared by all instances; each construction overwrites it.
	 */
	private static Activity sContext = null;
	private Button mGetCode;
	private Handler mHandler;
	private boolean isPhoneReg = false;
	
	public PassportPhoneReg(Context context) {
		super(context);
		sContext = (Activity) context;
		// Read once here; onCreate uses this copy, so a later change in NB does not relabel a
		// dialog that has already been built.
		isPhoneReg = NB.getInstance().isPhoneReg();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = this.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(false);
		
		this.setContentView(R.layout.passport_phone_reg);
		mGetCode = (Button) findViewById(R.id.btGetCode);
		mGetCode.setOnClickListener(btGetCodeClick());
		
		Button mPhoneloginBtn = (Button) findViewById(R.id.PhoneloginBtn);
		mPhoneloginBtn.setOnClickListener(btRegOrloginClick());
		// Only the labels change; both modes post to PHONE_FAST_LOGIN.
		if(isPhoneReg){
			TextView mPhoneTextV = (TextView) findViewById(R.id.phoneLoginTextV);
			mPhoneTextV.setText("手机号注册");
			mPhoneloginBtn.setText("立即注册");
		}
		
		// This control and phoneRegRelativeL both return to the login view.
		findViewById(R.id.backkBtn).setOnClickListener(btBackClick());
		findViewById(R.id.phoneRegRelativeL).setOnClickListener(phoneRegBackClick());
		
		mPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
		mAuthCode = (EditText) findViewById(R.id.etAuthCode);
		
		// Bound to the thread running onCreate; the network callback posts here so the countdown
		// runs on that thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// 验证码发送成功
					case 200:
						final int delay = msg.getData().getInt("delay");
						mGetCode.setClickable(false);//设置不可点击  
						mGetCode.setEnabled(false);
						mGetCode.setBackgroundResource(R.drawable.btn_getcode_shape2);
			            // For example, delay 30 gives a 30000 ms timer with one-second ticks. A
			            // missing delay reads as 0 and restores the button at once.
			            new CountDownTimer(delay * 1000, 1000){//第一个参数表示总时间，第二个参数表示间隔时间。  
			                @Override  
			                public void onFinish() {  
			                    mGetCode.setClickable(true);  
			                    mGetCode.setText("获取验证码");
			                    mGetCode.setEnabled(true);
								mGetCode.setBackgroundResource(R.drawable.btn_getcode_shape1);
			                }  
			                @Override  
			                public void onTick(long millisUntilFinished) {
			                    mGetCode.setText(millisUntilFinished/1000+"秒后可重新获取");
			                    mAuthCode.requestFocus();//获取焦点
			                }  
			            }.start();// 开始计时  
						break;
					default:
						break;
				}
			}
		};
		
	}
	
	// 获取验证码
	private View.OnClickListener btGetCodeClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Local only; the sPNumber field is set by the login tap, not here.
				String sPNumber = mPhoneNumber.getText().toString().trim();
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("codetype", "login");
				params.put("mobile", sPNumber);
				NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.PHONE_CODE, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
					@Override
					public void onSuccess(JSONObject result) {
						JSONObject jsonData = result.optJSONObject("data");
						// Missing data routes to onFailed, which toasts the top-level msg.
						if (jsonData == null) {
							onFailed(result);
							return;
						}
						int code = result.optInt("code");
						int delay = jsonData.optInt("delay");
						String msg = result.optString("msg");
						// Codes other than 200, 401, 402 and 406 show nothing.
						switch (code) {
						// code=200 验证码发送成功
						case 200:
							Message message = new Message();
							message.what = code;
							Bundle bundle = new Bundle();
							bundle.putInt("delay", delay);
							message.setData(bundle);
							mHandler.sendMessage(message);
							Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
							break;
						case 401:
							Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
							break;
						case 402:
							Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
							break;
						case 406:
							Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
							break;
						default:
							break;
						}
					}
					@Override
					public void onFailed(JSONObject result) {
						String msg = result.optString("msg");
						// 999 swaps the server text for a fixed retry message.
						if (result.optInt("code") == 999) {
							msg = "获取验证码失败，请重试(999)";
						}
						Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		};
	}
	
	// 登录或注册
	private View.OnClickListener btRegOrloginClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				
				String smscode = mAuthCode.getText().toString();
				// Kept in the field because the response callback runs later and reads it, getting
				// the number from the most recent tap.
				sPNumber = mPhoneNumber.getText().toString().trim();
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("smscode", smscode);
				params.put("mobile", sPNumber);
				NBLoading.getInstance().setLable("登录中...").show();
				NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.PHONE_FAST_LOGIN, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
					@Override
					public void onSuccess(JSONObject result) {
						// Hiding the overlay first in both callbacks keeps it from staying up
						// after any reply, including when onSuccess hands off to onFailed.
						NBLoading.getInstance().hide();
						
						JSONObject jsonData = result.optJSONObject("data");
						if (jsonData == null) {
							onFailed(result);
							return;
						}
						// msg is read from data, while code is read from the top level.
						String msg=jsonData.optString("msg");
						
						int code = result.optInt("code");
						String uid = jsonData.optString("uid");
						String token = jsonData.optString("token");
						String password = jsonData.optString("password");
						String username = jsonData.optString("username");
						String isBind = jsonData.optString("mobile_bind");
						switch (code) {
						case 200: // 手机号登录成功
							// An empty username means the account is known only by its phone
							// number. The number is saved as the account name, loginSuccess gets
							// false, and the token is stored under the number. Otherwise the
							// returned username is saved and loginSuccess gets true.
							if(username.equals("")){
								Passport.getInstance().addUser(sPNumber,password, true);
								Passport.getInstance().loginSuccess(uid, token,false,isBind);
								
								// 验证码登录的token保存
								Passport.getInstance().addToken(sPNumber,token);
								Log.e("NB","cun token");
							}else{
								Passport.getInstance().addUser(username,password, true);
								Passport.getInstance().loginSuccess(uid, token,true,isBind);
							}
							
	
							break;
						case 406:
							Toast.makeText(sContext,msg, Toast.LENGTH_SHORT).show();
							break;
						// Other codes end with only the overlay hidden and no message.
						default:
							
							break;
						}
					}
					@Override
					public void onFailed(JSONObject result) {
						NBLoading.getInstance().hide();
						// Unlike the code request, there is no 999 substitution; the server's msg
						// is shown as is, and is empty if absent.
						String msg = result.optString("msg");
						Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		};
	}
	
	// 返回登录页面
	private View.OnClickListener btBackClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Passport.getInstance().showLoginView();
			}
		};
	}
	
	// 返回登录页面
	private View.OnClickListener phoneRegBackClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Passport.getInstance().showLoginView();
			}
		};
	}
	
}
