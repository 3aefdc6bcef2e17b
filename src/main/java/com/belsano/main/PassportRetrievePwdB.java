/*
 * Lets the user choose which bound contact, phone or email, will receive a recovery code. The
 * constructor stores the bind code and both values, and onCreate shows or hides the rows according
 * to that code. Each row's click opens the verify dialog with its own type and value.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsano.manifest.R;

public class PassportRetrievePwdB extends Dialog {
	private static final String TAG = "PassportRetrievePwdB";
	private static Activity sContext;
	/**
	 * 0 means phone only and 1 means email only; any other value shows both rows.
	 */
	private int mCode;
	private String mPhone;
	private String mMail;
	private RelativeLayout mailRelativeL;
	private RelativeLayout phoneRelativeL;
	private TextView mailTv;
	private TextView phoneTV;
	/**
	 * Nothing checks the code against the two strings; they are only displayed and passed on by
	 * the row clicks.
	 */
	public PassportRetrievePwdB(Context context,int code,String phone,String mail) {
	    super(context);
	    sContext = (Activity) context;
	    mCode = code;
	    mPhone = phone;
	    mMail = mail;
	}
	protected void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    getWindow().setBackgroundDrawableResource(android.R.color.transparent);  
        //Dialog的标题不显示  
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
        //Dialog点击空白处不会dismiss  
        this.setCancelable(false);
        this.setContentView(R.layout.passport_retrieve_pwd_b);
      //返回按钮点击事件
        this.findViewById(R.id.retrievePwdRelativeL).setOnClickListener(retrievePwdBackClick());
        mailRelativeL = (RelativeLayout)this.findViewById(R.id.mailRelativeL);
        phoneRelativeL = (RelativeLayout)this.findViewById(R.id.phoneRelativeL);
        //邮箱的行点击事件
        mailRelativeL.setOnClickListener(mailRelativeLClick());
        //手机号的行点击事件
        phoneRelativeL.setOnClickListener(phoneRelativeLClick());
        
        mailTv = (TextView)this.findViewById(R.id.mailTextv);
        phoneTV = (TextView)this.findViewById(R.id.phoneTextv);
        View mailView = this.findViewById(R.id.mailView);
        View phoneView = this.findViewById(R.id.phoneView);

        
        //0：只绑定手机 1：只绑定邮箱 2：既绑定手机又绑定邮箱
        switch (mCode) {
		case 0:
			mailRelativeL.setVisibility(View.GONE);
			phoneTV.setText(mPhone);
			mailView.setVisibility(View.GONE);
			break;
		// Example: code 1 removes the phone row and phoneView with GONE, so they take no space,
		// and fills only mailTv; the default branch writes both texts even if one is empty.
		case 1:
			phoneRelativeL.setVisibility(View.GONE);
			mailTv.setText(mMail);
			phoneView.setVisibility(View.GONE);
			break;
		default:
			phoneTV.setText(mPhone);
			mailTv.setText(mMail);
			break;
		}
	}
	
	//返回按钮
	private View.OnClickListener retrievePwdBackClick(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Passport.getInstance().showLoginView();
			}
		};
	}
	
	//邮箱行点击事件
		private View.OnClickListener mailRelativeLClick(){
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Type 1 tells the verify dialog this is the email path; the phone row passes
					// 0 instead.
					Passport.getInstance().showRetrievePwdBVerify(1,mMail);
				}
			};
		}
	
	//手机行点击事件
	private View.OnClickListener phoneRelativeLClick(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Passport.getInstance().showRetrievePwdBVerify(0,mPhone);
			}
		};
	}

}
