/*
 * Hosts the web game in a WebView under a splash image and text, and drives login and payment
 * through two SDKs. onCreate calls initGameSdk. In its BELSANO result callback, code 100 starts
 * the BELSANO login, and code 200 passes the user id and token into LFFSdk.init. LFFSdk.init's
 * loginGame callback then hands the game URL to LoginGameWebView, which builds the WebView once
 * and installs an H5WebViewClient. That client's SDKUpdateListener reports server, role and
 * payment events back to BELSANO, using cmUserId set at login to form role ids. Activity lifecycle
 * calls are forwarded to BELSANO and TeaAgent.
 */
package com.caldelor.game.ylyh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lufeifan.game.LFFSDK.LFFSdk;
import com.lufeifan.game.LFFSDK.LogUtil;
import com.lufeifan.game.LFFSDK.SDKLoginListener;
import com.lufeifan.game.LFFSDK.SDKUpdateListener;
import com.lufeifan.game.LFFSDK.SharedPrefsUtil;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.main.BELSANO;
import com.ss.android.common.applog.TeaAgent;
import com.ralvotix.kaililong01.gtxj.R;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {
	private final String TAG = "MainActivity";
	private RelativeLayout webLayout;
	private WebView gameView = null;
	private ImageView startImage;
	private TextView startText;
	/**
	 * Stays empty until the code 200 result arrives; every role id sent afterwards is "ROLE"
	 * followed by this value.
	 */
	private String cmUserId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.lffsdkdemo_main_port);
		
		InputMethodHelper.assistActivity(this);

		webLayout = (RelativeLayout) findViewById(R.id.webLayout);
		startImage = (ImageView)findViewById(R.id.startImage);
		startText = (TextView)findViewById(R.id.startText);

		this.initGameSdk();
	}

	private void initGameSdk() {
		// Captured so the anonymous callbacks can pass this activity to LFFSdk.init.
		final MainActivity activity = this;

		BELSANO.getInstance().init(this, new NBResult() {
			@Override
			public void onResult(int resultCode, Map<String, String> extras) {
				// Only codes 100 and 200 move the flow forward; every other handled code is just
				// logged, and unlisted codes are ignored.
				switch (resultCode) {
					case 100: {
						String pfid = extras.get("pfid");
						LogUtil.d(TAG, "初始化成功:" + pfid);

						BELSANO.getInstance().login();
					}
					break;
					case 101:
						LogUtil.d(TAG, "初始化失败");
						break;

					case 200: {
						final String pfUid = extras.get("pfUid");
						final String pfToken = extras.get("pfToken");
						// Stored before LFFSdk.init so that role submissions made after the game
						// loads build their role id from it.
						cmUserId = pfUid;

						LFFSdk.init(activity, pfUid, pfToken, new SDKLoginListener(){
							@Override
							public void loginGame(String url) {
								Toast.makeText(MainActivity.this, "登录成功，欢迎回来！", Toast.LENGTH_SHORT).show();
								startText.setText("穿越中……");

								LogUtil.d(TAG, "登录成功:" + url);
								LoginGameWebView(url);
							}
						});
					}
					break;
					case 201:
						LogUtil.d(TAG, "登录失败");
						break;
					case 300: {
						String cpOrderId = extras.get("cpOrderId");
						LogUtil.d(TAG, "支付成功:订单号:" + cpOrderId);
					}
					break;
					case 301: {
						String cpOrderId = extras.get("cpOrderId");
						LogUtil.d(TAG, "支付失败:订单号:" + cpOrderId);
					}
					break;
					case 400:
						LogUtil.d(TAG, "登出成功");
						break;
					case 401:
						LogUtil.d(TAG, "登出失败");
						break;
					case 500:
						LogUtil.d(TAG, "SDK已成功退出");
						break;
					case 402: {
						String code = extras.get("code");
						String msg = extras.get("msg");
						LogUtil.d(TAG, "手机绑定成功(SDK无界面版)code/msg:" + code + "/" + msg);
					}
					break;
					case 403: {
						String code = extras.get("code");
						String msg = extras.get("msg");
						LogUtil.d(TAG, "手机绑定失败(SDK无界面版):code/msg:" + code + "/" + msg);
					}
					break;
					case 404: {
						String code = extras.get("code");
						String msg = extras.get("msg");
						LogUtil.d(TAG, "手机获取验证码失败(SDK无界面版):code/msg:" + code + "/" + msg);
					}
					break;
					case 405: {
						String code = extras.get("code");
						String msg = extras.get("msg");
						LogUtil.d(TAG, "手机获取验证码成功(SDK无界面版)code/msg:" + code + "/" + msg);
					}
					break;
					case 406: {
						String code = extras.get("code");
						String msg = extras.get("msg");
						String data = extras.get("data");
						String is_bind_mobile = extras.get("is_bind_mobile");
						LogUtil.d(TAG, "账号是否绑定检查成功code/msg/data/is_bind_mobile:" + code + "/" + msg
								+ "/" + data + "/" + is_bind_mobile);
					}
					break;
					case 407: {
						String code = extras.get("code");
						String msg = extras.get("msg");
						String data = extras.get("data");
						String is_bind_mobile = extras.get("is_bind_mobile");
						LogUtil.d(TAG, "账号是否绑定检查失败code/msg/data/is_bind_mobile:" + code + "/" + msg
								+ "/" + data + "/" + is_bind_mobile);
					}
					break;

					case 307: {
						LogUtil.d(TAG, "手机绑定成功");
					}
					break;
				}
			}
		});
	}

// 加载游戏网址
	private void LoginGameWebView(String url) {
        // The view is built only on the first call. Later calls reuse it, but still install a
        // fresh client and listener and load the new URL.
        if (gameView == null) {
        	// 绑定webview
    		gameView = new WebView(this);
	    	RelativeLayout.LayoutParams weblp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
	    	// Index 0 makes the WebView the first child, so siblings already in the layout, such
	    	// as the splash views, are drawn over it until they are hidden.
	    	webLayout.addView(gameView, 0, weblp);
	    	
	        WebSettings webSettings = gameView.getSettings();
	        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	        webSettings.setDatabaseEnabled(true);
	        webSettings.setDomStorageEnabled(true);
	        webSettings.setAppCacheEnabled(true);
	        webSettings.setJavaScriptEnabled(true);
	        webSettings.setUseWideViewPort(true); // 通过增加 meta viewport解决屏幕自适应
	        webSettings.setLoadWithOverviewMode(true);
	
	        gameView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
		// A new listener is made on every call. Each method maps one event from the page to a
		// BELSANO call, and three of them share updateSdkInfo.
		SDKUpdateListener sdkUpdateListener = new SDKUpdateListener() {
			@Override
			public void updateNick(String serverid, String nickname) {
				// The name is saved so that loginServer, which gets no nickname from the page, can
				// send the last saved one.
				SharedPrefsUtil.putValue(MainActivity.this, "lffsdk_info", "role_name", nickname);

				// A creation event always reports level "1" and the current epoch milliseconds as
				// the creation time.
				updateSdkInfo(NBServerRoleSubmitTypes.CREATE_ROLE, serverid, "", "ROLE" + cmUserId, nickname, "1", ""+System.currentTimeMillis());
			}

			@Override
			public void updateLevel(String serverid, String nickname, int level) {
				SharedPrefsUtil.putValue(MainActivity.this, "lffsdk_info", "role_name", nickname);

				updateSdkInfo(NBServerRoleSubmitTypes.ROLE_LEVELUP, serverid, "", "ROLE" + cmUserId, nickname, ""+level, "");
			}

			@Override
			public void loginServer(String serverid, String servername) {
				// Falls back to "" when no nickname has been saved yet, for example when selecting
				// a server before any role event.
				String nickname = SharedPrefsUtil.getValue(MainActivity.this, "lffsdk_info", "role_name", "");

				updateSdkInfo(NBServerRoleSubmitTypes.SELECT_SERVER, serverid, servername, "ROLE" + cmUserId, nickname, "", "");
			}

			@Override
			public void recharge(String serverid, int amount, String orderid, String custom) {
				NBPayInfo info = new NBPayInfo();
				info.setCpOrderId(orderid);
				info.setGoodsId("充值"); //商品id
				info.setGoodsName("充值"); //商品名字
				info.setGoodsDesc("充值"); //商品描述
				// The page's amount is multiplied by 100 for the order and by 10 for the coins
				// credited; amount 6 gives an order of 600 and 60 coins.
				info.setOrderAmount(amount * 100); //订单金额,单位是分,即多少分钱
				info.setUnitName("金币"); //货币的名字
				info.setGoodsNum(1); //商品数量
				info.setGoinNum(amount * 10); //充值到账的货币数量
				info.setCpExtra(custom); //透传信息
				BELSANO.getInstance().pay(info);
			}
		};
		
		gameView.setWebViewClient(new H5WebViewClient(this, url, sdkUpdateListener) {
					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
					}
				});

		LogUtil.i("LFF", "loadUrl=" + url);
		gameView.loadUrl(url);
		
		
		
		Handler timerHandler = new Handler();
		// The splash image and text are hidden 3000 ms after loadUrl is called, whether or not the
		// page has finished loading. The Handler posts to the looper of the thread that created
		// it.
		timerHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				startImage.setVisibility(View.GONE);
				startText.setVisibility(View.GONE);
			}
		}, 3000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
            // The back key is consumed so the confirmation dialog replaces the default back
            // behaviour; other keys return false without calling the superclass.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setMessage("确定要退出游戏吗？")
                        .setPositiveButton("取 消", null).setNegativeButton("是 的", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BELSANO.getInstance().exit();
                        MainActivity.this.finish();
                        System.exit(0);
                    }
                }).show();
                return true;
            }
            return false;
	}

	/**
	 * The same roleid fills both roleId and cpUid. Callers pass "" for any value they do not have,
	 * so every key is always present in the map.
	 */
	private void updateSdkInfo(NBServerRoleSubmitTypes submitType, String serverid, String servername, String roleid, String nickname, String level, String roleCreateTime)
	{
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("serverId", serverid); //区服id
		info.put("serverName",  servername); //区服名字
		info.put("roleId", roleid); //角色id
		info.put("roleName", nickname); //角色名字
		info.put("roleLevel", level);  //角色等级
		info.put("roleCreateTime", roleCreateTime); //角色创建时间
		info.put("cpUid", roleid); //游戏方的uid
		BELSANO.getInstance().submitServerAndRole(submitType, info);
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();
		BELSANO.getInstance().onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		BELSANO.getInstance().onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		BELSANO.getInstance().onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BELSANO.getInstance().onResume();
		TeaAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BELSANO.getInstance().onPause();
		TeaAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(gameView != null) {
			// Loads an empty page first, then clears the disk cache as well (true) and the back
			// history.
			gameView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
			gameView.clearCache(true);
			gameView.clearHistory();
		}

		// The method name is spelled as the SDK declares it.
		BELSANO.getInstance().onDestory();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
