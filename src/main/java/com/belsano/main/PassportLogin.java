/*
 * Shows the non-cancelable login dialog: account and password login, one-tap quick registration, a
 * drop-down of stored accounts, and links to registration, account and password recovery and an
 * optional external page. The constructor prefills from the first stored user in Passport, and
 * onCreate binds the widgets and hides controls with nothing to offer. Login and quick
 * registration both post to the SDK host, show the shared loading indicator until the callback,
 * save the credentials with Passport.addUser and pass uid, token and the mobile_bind value to
 * Passport.loginSuccess. Navigation buttons hand control to Passport's show methods instead of
 * changing this dialog.
 */
package com.belsano.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBUtils;
import com.belsano.manifest.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录
 * 
 */
public class PassportLogin extends Dialog {
	private static final String TAG = "Passport";
	
	/**
	 * Overwritten by each constructor call; the cast throws ClassCastException for a context that
	 * is not an Activity.
	 */
	private static Activity sContext;

	private EditText mUsername,mPassword;

	private ImageButton mMoreUserBtn;
	private ScrollView mMoreUserLayout;
	
	private Button mQregBtn;
	/**
	 * Read once in the constructor; when true the username hint changes, quick registration is
	 * hidden and the register link opens the phone view in registration mode.
	 */
	private boolean isPhoneLogin = false;
	
	/**
	 * First stored user and its saved password, used only to prefill the two fields.
	 */
	private String mLastUsername,mLastPassword;

	public PassportLogin(Context context) {
		super(context);

		sContext = (Activity) context;
		isPhoneLogin = NB.getInstance().isPhoneLogin();
		
		// getFirst throws NoSuchElementException when no user is stored, which lands in the catch
		// and leaves both fields blank; any failure in getPwd does the same.
		try {
			mLastUsername = Passport.getInstance().getUsers().getFirst();
			mLastPassword = Passport.getInstance().getPwd(mLastUsername);
		} catch (Exception e) {
			//读取最后的登陆用户时失败，置空用户名和密码
			mLastPassword = "";
			mLastUsername ="";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setContentView(R.layout.passport_login);
		//版本号显示
		((TextView)findViewById(R.id.version)).setText("v3.8.6");
		String mParentUrl = NB.getInstance().mParentUrl;
		// The external-page button only gets a listener when mParentUrl is non-empty; otherwise
		// GONE removes it from the layout.
		if(mParentUrl == null || mParentUrl.equals("")){
			Button minorsBtn = (Button)findViewById(R.id.minorsBtn);
			minorsBtn.setVisibility(View.GONE);
		}else{
			findViewById(R.id.minorsBtn).setOnClickListener(minorsBtnClick());
		}
		findViewById(R.id.phoneRegBtn).setOnClickListener(phoneRegBtnClick());
		findViewById(R.id.loginBtn).setOnClickListener(loginBtnClick());
		mQregBtn = (Button)findViewById(R.id.qregBtn);
		mQregBtn.setOnClickListener(qregBtnClick());
		findViewById(R.id.userRegBtn).setOnClickListener(regClick());
		findViewById(R.id.moreUserBtn).setOnClickListener(moreUserBtnClick());
		findViewById(R.id.pwdToggleBtn).setOnClickListener(pwdToggleBtnClick());
		findViewById(R.id.retrieveUserTextV).setOnClickListener(retrieveUserClick());
		findViewById(R.id.retrievePassTextV).setOnClickListener(retrievePassClick());
		
		mUsername = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);
		
		mMoreUserBtn = (ImageButton) findViewById(R.id.moreUserBtn);
		mMoreUserLayout = (ScrollView) findViewById(R.id.moreUserLayout);
			
		mUsername.setText(mLastUsername);
		mPassword.setText(mLastPassword);
		
		// The history list starts empty and hidden; its rows are built on first opening by the
		// more-user handler.
		mMoreUserLayout.removeAllViews();		
		mMoreUserLayout.setVisibility(View.INVISIBLE);
	
		// With no stored users the drop-down arrow is hidden, since the list would be empty.
		if (Passport.getInstance().getUsers().size()<1) mMoreUserBtn.setVisibility(View.INVISIBLE);
		
		//手机登录时修改输入提示并隐藏快速注册按钮
		if (isPhoneLogin) {
			mUsername.setHint("请输入账号或手机号");
			mQregBtn.setVisibility(View.GONE);
		}
	}
	/**
	 * 注册
	 */
	private View.OnClickListener regClick(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both branches of phone mode go to the same phone view; the flag set to true
				// here, and false in the quick-login button, tells that view to register rather
				// than log in.
				if (isPhoneLogin) {
					NB.getInstance().setPhoneReg(true);
					Passport.getInstance().showPhoneLoginView();
				} else {
					Passport.getInstance().showRegView();
				}
			}
		};
	}
	
	private View.OnClickListener retrieveUserClick(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Passport.getInstance().showRetrieveAccountView();
			}
		};
	}
	
	private View.OnClickListener retrievePassClick(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Passport.getInstance().showRetrievePwdView();
			}
		};
	}
	
	/**
	 * 切换到手机快捷登陆
	 */
	private View.OnClickListener phoneRegBtnClick(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NB.getInstance().setPhoneReg(false);
				Passport.getInstance().showPhoneLoginView();
			}
		};
	}

	/**
	 * 执行登录
	 */
	private View.OnClickListener loginBtnClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				NBUtils.hiddenKeyboard(sContext);

				// The username is trimmed and lower-cased before it is sent and saved, so "Bob "
				// becomes "bob"; the password is sent exactly as typed.
				final String username = mUsername.getText().toString().trim().toLowerCase();
				final String password = mPassword.getText().toString();
				Map<String, String>  params = new HashMap<String, String>();				
				params.put("username", username);
				params.put("password", password);
				NBLoading.getInstance().setLable("登录中...").show();
				NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.LOGIN_URI, NBHTTP.getCommonReqParams(params), 
						new NBHTTPResult(){

					@Override
					public void onSuccess(JSONObject result) {
						NBLoading.getInstance().hide();
						JSONObject jsonData = result.optJSONObject("data");				
						
						// A success reply without a data object is treated as a failure, which
						// hides the indicator again and shows the reply's message.
						if (jsonData == null) { onFailed(result); return;}
						
						//记录本地用户信息
						Passport.getInstance().addUser(username,password,true);
						
						String uid = jsonData.optString("uid");
						String token = jsonData.optString("token");
						String isBind = jsonData.optString("mobile_bind");
						Passport.getInstance().loginSuccess(uid, token, false, isBind);
					}

					@Override
					public void onFailed(JSONObject result) {
						NBLoading.getInstance().hide();
						// A missing code defaults to 999 here, so such a reply shows the fixed
						// retry text; code 406 also clears the saved password for this username.
						int code = result.optInt("code",999);
						String msg = result.optString("msg");
						if (code == 999) {msg = "登录失败，请稍候再试(999)";}
						
						//返回406时删除缓存密码
						if(code == 406){
							Passport.getInstance().clearPwd(username);
						}
						
						Toast toast = Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					
				});
			}
		};
	}
	/**
	 * 未成年人
	 */
	private View.OnClickListener minorsBtnClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens mParentUrl with an ACTION_VIEW intent; any exception, such as no app able
				// to handle the URL, is swallowed and the dialog stays open.
				try {
					Intent intent = new Intent();
		            intent.setAction(Intent.ACTION_VIEW);   
		            Uri content_url = Uri.parse(NB.getInstance().mParentUrl);
		            intent.setData(content_url);
		            sContext.startActivity(intent);
				} catch (Exception e) {}    
			}
		};
	}
	/**
	 * 执行快速注册
	 */
	private View.OnClickListener qregBtnClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBLoading.getInstance().setLable("快速注册中...").show();
				// No fields of its own are added, only the common request parameters; the reply
				// supplies the generated username and password, which are saved like a typed
				// login.
				Map<String, String>  params = new HashMap<String, String>();
				NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.QUICK_REGISTER_URI, NBHTTP.getCommonReqParams(params), 
						new NBHTTPResult(){

					@Override
					public void onSuccess(JSONObject result) {
						NBLoading.getInstance().hide();
						JSONObject jsonData = result.optJSONObject("data");
						if (jsonData == null) { onFailed(result); return;}
						
						String username = jsonData.optString("username");
						String password = jsonData.optString("password");
						String uid = jsonData.optString("uid");
						String token = jsonData.optString("token");
						
						//记录本地用户信息
						Passport.getInstance().addUser(username,password,true);
						
						NBUtils.log(TAG, "快速注册成功：" + username);
						String isBind = jsonData.optString("mobile_bind");
						// The third argument is true here and false after a normal login, letting
						// Passport tell a fresh quick registration apart.
						Passport.getInstance().loginSuccess(uid, token, true, isBind);
					}

					@Override
					public void onFailed(JSONObject result) {
						NBLoading.getInstance().hide();
						String msg = result.optString("msg");
						if (result.optInt("code") == 999) msg = "快速注册失败，请稍候再试(999)";
						Toast toast = Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					
				});
			}
		};
	}
	/**
	 * 历史登录用户菜单的点击事件
	 */
	private View.OnClickListener moreUserBtnClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing plays the reverse rotation and opening the forward one, so the arrow
				// points back to its resting angle each cycle.
				if (mMoreUserLayout.getVisibility() == View.VISIBLE) {
					Animation ani = AnimationUtils.loadAnimation(sContext, R.drawable.rotate_r180);
					mMoreUserLayout.setVisibility(View.INVISIBLE);
					
					mMoreUserBtn.startAnimation(ani);
				} else {
					// Rows are built only while the scroll view is empty, so the list reflects the
					// users stored at first opening and is not rebuilt on later openings.
					if(mMoreUserLayout.getChildCount() <= 0){
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						
						LinearLayout linear = new LinearLayout(sContext);
						linear.setLayoutParams(layoutParams);
						linear.setOrientation(LinearLayout.VERTICAL);
						
						// One listener serves every row: it copies the row text into the username
						// field, loads that user's saved password, then clicks the arrow to close
						// the list again.
						View.OnClickListener uBtnClick = new View.OnClickListener() {
							@SuppressLint("NewApi")
							@Override
							public void onClick(View v) {
								Button btn = (Button) v;
								String username = btn.getText().toString();
								mUsername.setText(username);
								mPassword.setText(Passport.getInstance().getPwd(username));
								mMoreUserBtn.callOnClick();
							}
						};
						// A ScrollView holds a single direct child, so all rows go into one
						// vertical LinearLayout that is added after the loop, in stored order.
						LinkedList<String> users = Passport.getInstance().getUsers();
						for (int i = 0; i < users.size(); i++) {
							Button uBtn = new Button(sContext,null,R.style.ButtonDefault);
							uBtn.setLayoutParams(layoutParams);
							uBtn.setGravity(Gravity.START);
							uBtn.setText(users.get(i));
							uBtn.setTextColor(sContext.getResources().getColor(R.color.nb_black));
							uBtn.setBackgroundResource(R.drawable.bg_more_user_item_btn);
							uBtn.setOnClickListener(uBtnClick);
							linear.addView(uBtn);						
						}
						mMoreUserLayout.addView(linear);
					}
					
					Animation ani = AnimationUtils.loadAnimation(sContext, R.drawable.rotate_180);
					mMoreUserLayout.setVisibility(View.VISIBLE);
					
					mMoreUserBtn.startAnimation(ani);
				}
			}
		};
	}
	/**
	 * 显示密码切换开关
	 */
	private View.OnClickListener pwdToggleBtnClick(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageButton btn = (ImageButton)findViewById(R.id.pwdToggleBtn);
				// Input type 129 switches to 145 with the hide icon; any other type switches back
				// to 129 with the show icon.
				if(mPassword.getInputType() == 129){
					mPassword.setInputType(145);
					btn.setImageDrawable(sContext.getResources().getDrawable(R.drawable.btn_hide));
				}else{
					mPassword.setInputType(129);
					btn.setImageDrawable(sContext.getResources().getDrawable(R.drawable.btn_show));
				}
			}
		};
	}
}
