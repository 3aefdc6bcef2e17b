/*
 * Asks the server whether the typed account has a bound mobile number or email, then routes to the
 * next password-recovery screen based on the answer. The confirm click posts the account as
 * "condition" to SDK_HOST + IS_BIND. onSuccess first checks for a data object, then for a code of
 * 200, and turns the mobile and email fields into a bind code that it hands to Passport. Every
 * error path ends in a toast showing either the server's msg or a fixed retry text for code 999.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBUtils;
import com.belsano.manifest.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportRetrievePwd extends Dialog {
	private static final String TAG = "PassportRetrievePwd";
	/**
	 * Static and shared by all instances, it holds the Activity last passed to a constructor and
	 * is the context for every toast.
	 */
	private static Activity sContext;
	private String mAccount = "";
	private EditText confirmAccount;
	public PassportRetrievePwd(Context context) {
	    super(context);
	    sContext = (Activity) context;
	}
	protected void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    getWindow().setBackgroundDrawableResource(android.R.color.transparent);  
        //Dialog的标题不显示  
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
        //Dialog点击空白处不会dismiss  
        this.setCancelable(false);
        this.setContentView(R.layout.passport_retrieve_pwd);
      //返回按钮点击事件
        this.findViewById(R.id.retrievePwdRelativeL).setOnClickListener(retrievePwdBackClick());
        //确定按钮点击事件
        this.findViewById(R.id.confirmAccountBtn).setOnClickListener(confirmAccountClick());
        //清除账号按钮点击事件
        this.findViewById(R.id.cleanAccountImageB).setOnClickListener(cleanAccountClick());
        
        //获取输入的账号
        confirmAccount = (EditText)this.findViewById(R.id.confirmAccountEditT);
	}
	
	private View.OnClickListener retrievePwdBackClick(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Passport.getInstance().showLoginView();
			}
		};
	}
	
	//查询账号绑定情况，成功后跳转对应页面
		private View.OnClickListener confirmAccountClick(){
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The text is sent exactly as typed with no check, so an empty field still
					// posts an empty condition.
					mAccount = confirmAccount.getText().toString();
					//调用请求接口，将所有参数(包括公共参数)整合进HashMap
					Map<String, String> reqParams = new HashMap<String, String>();
					NBUtils.log(TAG, "mAccount ：" + mAccount);
					reqParams.put("condition", mAccount);
					//POST请求，执行网络线程、接收成功和失败的返回
					NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.IS_BIND, NBHTTP.getCommonReqParams(reqParams), new NBHTTPResult() {
						
						@Override
						public void onSuccess(JSONObject result) {
							
							NBUtils.log(TAG, "confirmAccountClick查询成功");
							
							//验证HTTP请求中的Data合法性
							JSONObject jsonData = result.optJSONObject("data");
							// A reply without a data object is handled as a failure, even when its
							// code is 200.
							if (jsonData == null) {
								onFailed(result);
								return;
							}else {
								// optInt gives 0 when code is missing, which falls into the
								// default branch and toasts msg.
								int code = result.optInt("code");
								String msg = result.optString("msg");
								switch (code) {
								case 200:
									
									//账号查询请求成功的服务，只有mobile或者email不为空的时候再切换页面，
									String mobile = jsonData.optString("mobile"); 
									String email = jsonData.optString("email"); 
									NBUtils.log(TAG, "修改密码-->账号查询成功  mobile：  " + mobile + 
												                   "/email:  " + email);
									// optString returns "" for a missing key, so absent and empty
									// fields both count as unbound; when neither is bound, the A
									// view is shown instead of the bind choice.
									if (mobile.equals("") && email.equals("")) {
										NBUtils.log(TAG, "账号查询成功1  mobile：  " + mobile + 
						                   "/email:  " + email);
										Passport.getInstance().showRetrievePwdAView();
									}else {
										NBUtils.log(TAG, "账号查询成功2  mobile：  " + mobile + 
							                   "/email:  " + email);
										// 0: 只绑定手机  1：只绑定邮箱 2：既绑定手机又绑定邮箱
										int bindCode;
										// Worked cases: mobile and email both set gives 2, only
										// email gives 1, and only mobile gives 0;
										// PassportRetrievePwdB uses these values to choose which
										// rows to show.
										if (!mobile.equals("")&&!email.equals("")) {
											bindCode = 2;
										}else {
											if (mobile.equals("")) {
											 	bindCode = 1;
											 }else {
												 bindCode = 0;
											 }
										}
										NBUtils.log(TAG, "账号查询成功2  mobile：  " + mobile + 
								                   "/email:  " + email + "/bindCode:  " + bindCode);
										Passport.getInstance().showRetrievePwdBView(bindCode, mobile, email);
									}
									break;
								default:
									NBUtils.log(TAG, "检测账号是否绑定code:"+code);
									Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
									break;
								}
							}
						}
						
						public void onFailed(JSONObject result){
							NBUtils.log(TAG, "confirmAccountClick查询失败");
							String msg = result.optString("msg");
							// Code 999 replaces the server's message with a fixed retry text
							// ending in "(999)".
							if (result.optInt("code") == 999) {
								msg = "账号查询失败，请重试"+"(999)";
							}
							Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
						};
					});
				}
			};
		}
	
		//清空编辑内容
		private View.OnClickListener cleanAccountClick(){
			return new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					confirmAccount.setText("");
				}
			};
		}
}
