/*
 * Shows a non-cancelable dialog where the user types a new password twice after a phone or email
 * verification step, then posts it with the verification code to a reset endpoint. The constructor
 * stores the recovery mode, the code and the phone number or address. onCreate binds the layout,
 * so the click handlers rely on it having run first. Submitting checks that both entries match,
 * picks the phone or email URL from mCode and shows the shared loading indicator until the HTTP
 * callback. On success control passes to Passport; the back area returns to Passport's login view.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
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

/**
 * 修改密码
 * 
 */
public class PassportEditPwd extends Dialog {
	private static final String TAG = "Passport";
	
	/**
	 * Set by each constructor call, so it holds the context of the most recently built dialog; the
	 * cast throws ClassCastException if the given context is not an Activity.
	 */
	private static Activity sContext;
	
	private String mPhoneOrMail,mAuthCode,mUrl;
	
	private EditText mPasswordNew,mPasswordRepeat;
	
	/**
	 * Filled from the first field on each submit and sent as both password values.
	 */
	private String password_new;
	/**
	 * Recovery mode: 0 sends the target as mobile to the phone URL, 1 sends it as email to the
	 * email URL.
	 */
	private int mCode;

	public PassportEditPwd(Context context,int code,String authCode,String phoneOrMail) {
		super(context);
		sContext = (Activity)context;
		mAuthCode = authCode;
		mPhoneOrMail = phoneOrMail;
		mCode = code;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBUtils.log(TAG, "PassportEditPwd.onCreate");
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// Window features must be requested before setContentView below, so this order has to
		// stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setContentView(R.layout.passport_editpwd);
		
		findViewById(R.id.retrievePwdRelativeL).setOnClickListener(backBtnClick());
		findViewById(R.id.verifyEditPwdBtn).setOnClickListener(editPwdBtnClick());
		
		mPasswordNew = (EditText)findViewById(R.id.EditPwdText1);
		mPasswordRepeat = (EditText)findViewById(R.id.EditPwdText2);
		
		findViewById(R.id.pwdToggleBtn1).setOnClickListener(pwdToggleBtn1Click());
		findViewById(R.id.pwdToggleBtn2).setOnClickListener(pwdToggleBtn2Click());
	}
	
	private View.OnClickListener pwdToggleBtn1Click(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageButton btn = (ImageButton)findViewById(R.id.pwdToggleBtn1);
				// Input type 129 switches to 145 with the hide icon; any other type, including the
				// layout's starting one if it differs, switches to 129 with the show icon, so two
				// taps return to the first state.
				if(mPasswordNew.getInputType() == 129){
					mPasswordNew.setInputType(145);
					btn.setImageDrawable(sContext.getResources().getDrawable(R.drawable.btn_hide));
				}else{
					mPasswordNew.setInputType(129);
					btn.setImageDrawable(sContext.getResources().getDrawable(R.drawable.btn_show));
				}
			}
		};
	}
	private View.OnClickListener pwdToggleBtn2Click(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageButton btn = (ImageButton)findViewById(R.id.pwdToggleBtn2);
				// Same two-state toggle as the first field, applied to the repeat field and its
				// own button.
				if(mPasswordRepeat.getInputType() == 129){
					mPasswordRepeat.setInputType(145);
					btn.setImageDrawable(sContext.getResources().getDrawable(R.drawable.btn_hide));
				}else{
					mPasswordRepeat.setInputType(129);
					btn.setImageDrawable(sContext.getResources().getDrawable(R.drawable.btn_show));
				}
			}
		};
	}
	
	private View.OnClickListener backBtnClick(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Passport.getInstance().showLoginView();
			}
		};
	}
	
	private View.OnClickListener editPwdBtnClick(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NBUtils.hiddenKeyboard(sContext);
				
				String password_repeat;
				password_new=mPasswordNew.getText().toString();
				password_repeat=mPasswordRepeat.getText().toString();
				// Exact comparison with no trimming; two empty fields pass this check and are
				// sent.
				if(!(password_new.equals(password_repeat))){
					Toast.makeText(sContext, "输入密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
					return;
				}
				
				Map<String, String>  params = new HashMap<String, String>();
				params.put("password", password_new);
				// Equal to the repeat field's text, since the check above returned early
				// otherwise.
				params.put("password_repeat", password_new);
				params.put("auth_code", mAuthCode);
				
				// 0：手机找回，1：邮箱找回
				switch (mCode) {
				
				case 0:
					params.put("mobile", mPhoneOrMail);
					mUrl=PassportConst.EDIT_PWD_URI_PHONE;
					break;
				case 1:
					params.put("email", mPhoneOrMail);
					mUrl=PassportConst.EDIT_PWD_URI_EMAIL;
					break;
				default:
					NBUtils.log(TAG, "修改密码：code未识别,code = " + mCode);
					break;
				}
				
				// Every path through the callback below hides this indicator again.
				NBLoading.getInstance().setLable("修改中...").show();
				NBHTTP.getInstance().post(PassportConst.SDK_HOST + mUrl, NBHTTP.getCommonReqParams(params), 
				new NBHTTPResult(){

					@Override
					public void onSuccess(JSONObject result) {
						NBLoading.getInstance().hide();
						// Passport is told first, then the server's msg is shown; a reply without
						// msg gives an empty toast because optString defaults to an empty string.
						Passport.getInstance().editPwdSuccess("", "");
						Toast.makeText(sContext, result.optString("msg"), Toast.LENGTH_SHORT).show();
						
					}

					@Override
					public void onFailed(JSONObject result) {
						NBLoading.getInstance().hide();
						String msg = result.optString("msg");
						// A code of 999 replaces the server text with a fixed retry message; a
						// missing code reads as 0, so the server text is kept.
						if (result.optInt("code") == 999) {
							msg = "密码修改失败，请稍候再试(999)";
						}
						Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
					}
					
				});
			}
		};
	}
}
