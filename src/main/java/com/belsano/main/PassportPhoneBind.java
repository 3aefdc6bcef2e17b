/*
 * Shows a non-cancelable dialog that binds a phone number to the account given by the uid and
 * token passed at construction. The user first requests an SMS code; a 200 reply is posted to
 * mHandler, which locks the code button for the server's delay before restoring it. The bind
 * button then posts the code, number, uid and token with replace="0". A 300 reply opens a yes/no
 * prompt whose yes repeats the request with replace="1". Server messages appear as toasts on the
 * activity held in sContext.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.manifest.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportPhoneBind extends Dialog {

	private EditText mPhoneNumber;
	private EditText mAuthCode;
	private String sPNumber = "";
	/**
	 * Static, so every instance shares it: each construction overwrites it, and toasts from any
	 * instance go to the latest activity.
	 */
	private static Activity sContext = null;
	private String mUid;
	private String mToken;
	private Button mGetCode;
	private Handler mHandler;
	public PassportPhoneBind(Context context,String uid,String token) {
		super(context);
		// The cast throws ClassCastException unless the dialog is built from an Activity.
		sContext = (Activity) context;
		mUid = uid;
		mToken = token;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = this.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		// The platform throws if a window feature is requested after setContentView, so this call
		// must stay before it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back presses and outside touches do not close the dialog; only closeBtn or a 200 bind
		// reply dismisses it.
		this.setCancelable(false);
		
		this.setContentView(R.layout.passport_phone_bind);
		mGetCode = (Button) findViewById(R.id.btGetCode);
		mGetCode.setOnClickListener(btGetCodeClick());
		
		findViewById(R.id.BindBtn).setOnClickListener(BindClick());
		findViewById(R.id.closeBtn).setOnClickListener(closeBtnClick());
		mPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
		mAuthCode = (EditText) findViewById(R.id.etAuthCode);
		
		// Created without a Looper, so it is tied to the thread running onCreate; the HTTP
		// callback posts here so the button and timer are handled on that thread.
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
			            // delay is in seconds, so 60 gives a 60000 ms timer that ticks each second
			            // and counts the label down to 1, after which onFinish restores the
			            // button. A missing delay reads as 0, and the timer finishes at once.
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
					// Local variable; this request leaves the sPNumber field unchanged.
					String sPNumber = mPhoneNumber.getText().toString().trim();
					
					Map<String, String> params = new HashMap<String, String>();
					params.put("codetype", "bind");
					params.put("mobile", sPNumber);
					NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.PHONE_CODE, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
						@Override
						public void onSuccess(JSONObject result) {
							JSONObject jsonData = result.optJSONObject("data");
							// A reply without a data object is handled as a failure, so the
							// top-level msg is toasted.
							if (jsonData == null) {
								onFailed(result);
								return;
							}
							// code and msg come from the top level of the reply, while delay comes
							// from data; optInt yields 0 for an absent field.
							int code = result.optInt("code");
							int delay = jsonData.optInt("delay");
							String msg = result.optString("msg");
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
							// 401, 402 and 406 only show the server's msg. Any other non-200 code
							// shows nothing and leaves the button enabled.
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
							// Code 999 replaces the server text with a fixed retry message.
							if (result.optInt("code") == 999) {
								msg = "获取验证码失败，请重试(999)";
							}
							Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			};
		}
	
	// 绑定手机号
	private View.OnClickListener BindClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				phoneBind("0");
			}

		};
	}
	
	/**
	 * isReplace must equal "1" exactly; any other value sends replace="0". Each call reads the
	 * fields afresh, so a retry from the prompt sends whatever they hold at that moment.
	 */
	private void phoneBind(String isReplace) {
		String smscode = mAuthCode.getText().toString();
		sPNumber = mPhoneNumber.getText().toString().trim();
		String replace = "0";
		if(isReplace.equals("1")){
			replace = isReplace;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("smscode", smscode);
		params.put("mobile", sPNumber);
		params.put("uid", mUid);
		params.put("token", mToken);
		params.put("replace", replace);
		NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.PHONE_BIND, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
			@Override
			public void onSuccess(JSONObject result) {
				JSONObject jsonData = result.optJSONObject("data");
				if (jsonData == null) {
					onFailed(result);
					return;
				}
				// Unlike the code request, msg is read from inside data here.
				String msg=jsonData.optString("msg");
				
				int code = result.optInt("code");
				switch (code) {
				case 200: 
					Toast.makeText(sContext,msg, Toast.LENGTH_SHORT).show();
					//手机号绑定成功
					dismiss();
					break;
				// 300 passes the server's msg to the replace prompt.
				case 300: 
					isReplacePhone(msg);
					break;
				case 406:
					Toast.makeText(sContext,msg, Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(sContext,"手机号绑定异常", Toast.LENGTH_SHORT).show();
					break;
				}
				
			}
			@Override
			public void onFailed(JSONObject result) {
				JSONObject jsonData = result.optJSONObject("data");
				// With no data object there is no msg, so a fixed error toast is shown. onSuccess
				// also ends up here when data is missing.
				if (jsonData == null) {
					Toast.makeText(sContext,"手机号绑定异常", Toast.LENGTH_SHORT).show();
					return;
				}
				String msg=jsonData.optString("msg");
				int code = result.optInt("code");
				
				// Handles codes as onSuccess does, except that 200 also opens the replace prompt
				// after dismissing.
				switch (code) {
				case 200: 
					Toast.makeText(sContext,msg, Toast.LENGTH_SHORT).show();
					//手机号绑定成功
					dismiss();
					isReplacePhone(msg);
					break;
				case 300: 
					isReplacePhone(msg);
					break;
				case 406:
					Toast.makeText(sContext,msg, Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(sContext,"手机号绑定异常", Toast.LENGTH_SHORT).show();
					break;
				}
			}			 	
		});
	}

	
	// 是否替换手机号
	private void isReplacePhone(String msg) {
		// The prompt cannot be cancelled, so the user must choose. 否 only closes it, and 是 resends
		// the bind with replace set. It is built on sContext, not on this dialog.
		new AlertDialog.Builder(sContext).setMessage(msg).setNegativeButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				phoneBind("1");
			}
		}).setCancelable(false).create().show();
	}
	
	// 关闭绑定手机号界面
	private View.OnClickListener closeBtnClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		};
	}
}
