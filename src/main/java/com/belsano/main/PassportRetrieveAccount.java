/*
 * Shows a non-cancelable, untitled dialog whose back area returns to the login view and whose kefu
 * button opens support by one of two routes. The kefu app key and URL are read from NB once, at
 * construction, and both onCreate and the click listener use those stored values; a non-empty app
 * key takes precedence over the URL.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.belsano.helper.NBUtils;
import com.belsano.manifest.R;

public class PassportRetrieveAccount extends Dialog {
	private static final String TAG = "PassportRetrieveAccount";
	/**
	 * Static, so it holds the Activity passed to the most recently constructed instance; the
	 * constructor's cast throws ClassCastException if the context is not an Activity.
	 */
	private static Activity sContext;
	private Button kefuBt;
	private String mKefuAppkey = "";
	private String mKefuUrl = "";
	public PassportRetrieveAccount(Context context) {
	    super(context);
	    sContext = (Activity) context;
	    mKefuAppkey = NB.getInstance().getKefuAppkey();
	    mKefuUrl = NB.getInstance().getKefuUrl();
	}
	protected void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    getWindow().setBackgroundDrawableResource(android.R.color.transparent);  
        //Dialog的标题不显示  
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
        //Dialog点击空白处不会dismiss  
        this.setCancelable(false);
        this.setContentView(R.layout.passport_retrieve_account);
      //返回按钮点击事件
        this.findViewById(R.id.retrieveAccountRelativeL).setOnClickListener(retrieveAccountBackClick());
        kefuBt = (Button)this.findViewById(R.id.kefuBtn);
        kefuBt.setOnClickListener(kefuBtnClick());
        // Hidden only when both values are empty; INVISIBLE keeps the button's space in the layout
        // and stops it receiving clicks.
        if (mKefuAppkey.equals("") && mKefuUrl.equals("")) {
        	kefuBt.setVisibility(View.INVISIBLE);
        }
	}
	
	private View.OnClickListener retrieveAccountBackClick(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Passport.getInstance().showLoginView();
			}
		};
	}
	
	//客服点击事件
	private View.OnClickListener kefuBtnClick(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mKefuAppkey.equals("")) {
					// Any exception from either route is caught and dropped, so a failed launch
					// leaves the dialog as it was and shows no message.
					try {
						BELSANO.getInstance().QiYuonClick();
					} catch (Exception e) {
					}
				}else {
					try {
						String kefuUrl = NB.getInstance().getUrl(mKefuUrl, "");
						Intent mIntent = new Intent();
						mIntent.setAction(Intent.ACTION_VIEW);
						mIntent.setData(Uri.parse(kefuUrl));
						sContext.startActivity(mIntent);
						
						NBUtils.log(TAG, "PassportRetrieveAccount kefuUrl :" + kefuUrl);
					} catch (Exception e) {
					}
				}
			}
		};
	}
}
