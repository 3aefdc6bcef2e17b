package com.caldelor.game.ylyh;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.lufeifan.game.LFFSDK.LFFSdk;
import com.lufeifan.game.LFFSDK.LogUtil;
import com.lufeifan.game.LFFSDK.SDKOrderListener;
import com.lufeifan.game.LFFSDK.SDKUpdateListener;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class H5WebViewClient extends WebViewClient {
	private Context context;
	private SDKUpdateListener sdkListener;
	
	/**
	 * The url argument is not stored; only the context and listener are kept for later callbacks.
	 */
	public H5WebViewClient(Context context, String url, SDKUpdateListener sdkListener) {
		super();
		this.context = context;
		this.sdkListener = sdkListener;
	}

	/**
	 * Gson fills these private fields by matching the JSON keys amount, serverid and custom;
	 * amount stays 0 when the key is absent.
	 */
	private class RechargeInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		private int amount = 0;
		private String serverid;
		private String custom;
		
		private int getAmount() {
			return amount;
		}
		private String getServerId() {
			return serverid;
		}
		private String getCustom() {
			return custom;
		}
	}
	
	/**
	 * Filled by Gson from the JSON keys serverid, servername, nickname and level; level defaults
	 * to 0 when absent.
	 */
	private class ServerInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		private String serverid;
		private String servername;
		private String nickname;
		private int level;
		
		private String getServerId() {
			return serverid;
		}
		private String getServerName() {
			return servername;
		}
		private String getNickName() {
			return nickname;
		}
		private int getLevel() {
			return level;
		}
	}
	
	private void updateInfo(int path, String url) {
		// Every caller passes a URL whose prefix ends in '?', so this keeps exactly the JSON after
		// it.
		String jsonStr = url.substring(url.indexOf("?") + 1);
		Gson gson = new Gson();

		ServerInfo data = gson.fromJson(jsonStr, ServerInfo.class);
		
		final String serverid = data.getServerId();

		String servername = data.getServerName();
		// Decoding only runs on present values, because URLDecoder.decode throws on null; it also
		// turns '+' into a space.
		if (servername != null) {
			try {
				servername = URLDecoder.decode(servername, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		String nickname = data.getNickName();
		if (nickname != null) {
			try {
				nickname = URLDecoder.decode(nickname, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		final int level = data.getLevel();

		switch (path) {
		case 1:
			LogUtil.i("LFF", "api_ServerLogin=" + serverid + "/" + servername);
			this.sdkListener.loginServer(serverid, servername);
			break;
		case 2:
			LogUtil.i("LFF", "api_UpdateLevel=" + serverid + "/" + nickname + "/" + level);
			this.sdkListener.updateLevel(serverid, nickname, level);
			break;
		case 3:
			LogUtil.i("LFF", "api_UpdateNickName=" + serverid + "/" + nickname);
			this.sdkListener.updateNick(serverid, nickname);
			break;
		}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView webview, String url) {
		LogUtil.i("LFF", "URL=" + url);
		if (url.startsWith("edg://loginServer?")) {
			this.updateInfo(1, url);
		} else if (url.startsWith("edg://recharge?")) {
			String jsonStr = url.substring(url.indexOf("?") + 1);
			Gson gson = new Gson();

			// Declared final so the order callback below can still read it after this method
			// returns.
			final RechargeInfo rechargeInfo = gson.fromJson(jsonStr, RechargeInfo.class);

			LogUtil.i("LFF", "api_Recharge=" + rechargeInfo.getServerId() + "/" + rechargeInfo.getAmount() + "/" + rechargeInfo.getCustom());

			// The order id sent to the SDK is "SDK" plus the current epoch milliseconds. The
			// listener's recharge call happens only when the SDK reports an order id back, and it
			// reuses the parsed server id and amount.
			LFFSdk.recharge(context, rechargeInfo.getAmount(), rechargeInfo.getServerId(), "SDK" + System.currentTimeMillis(), rechargeInfo.getCustom(), new SDKOrderListener() {
				@Override
				public void order(String orderid) {
					sdkListener.recharge(rechargeInfo.getServerId(), rechargeInfo.getAmount(), orderid, "");
				}
			});
		} else if (url.startsWith("edg://updateLevel?")) {
			this.updateInfo(2, url);
		} else if (url.startsWith("edg://updateNick?")) {
			this.updateInfo(3, url);
		} else if (url.startsWith("edg://goldArrived?")) {
			this.updateInfo(4, url);
		} else {
			return super.shouldOverrideUrlLoading(webview, url);
		}
		return true;
	}
}
