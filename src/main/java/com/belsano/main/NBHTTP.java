/*
 * Wraps the NoHttp library in a lazily created singleton that sends GET and POST requests and
 * queues file downloads. init must run first: it stores the Context in a static field, configures
 * NoHttp with OkHttp and fixed timeouts, and creates the request and download queues that the
 * request and download methods use. Callers build parameters with getCommonReqParams, which adds
 * device and app fields plus an HMAC-MD5 signature from getSign. They then pass those parameters
 * to getJsonRequest or post, whose listeners turn each response into a JSONObject or a failure
 * sent to NBHTTPResult.
 */
package com.belsano.main;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBUtils;
import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.OkHttpNetworkExecutor;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.StringRequest;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求
 */
class NBHTTP {
	private static final String TAG = "NBHTTP";

	private NBHTTP() {
	}

	/**
	 * Created on the first getInstance call and never replaced afterwards.
	 */
	private static NBHTTP sInstance;
	/**
	 * Static so the static getCommonReqParams can read it; set only by init, so parameter building
	 * and post's toast and dialog depend on init having run.
	 */
	private static Context sContext;
	/**
	 * Null until init runs; getJsonRequest and post add their requests to it.
	 */
	private RequestQueue mRequestQueue;
	private DownloadQueue mDownloadQueue;

	/**
	 * Returns the single shared instance, creating it on the first call; creating it does not call
	 * init.
	 */
	protected static synchronized NBHTTP getInstance() {
		if (sInstance == null) {
			synchronized (NBHTTP.class) {
				if (null == sInstance) {
					sInstance = new NBHTTP();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Must be called before any request or download, because it sets the static Context and both
	 * queue fields those methods read; calling it again replaces all three.
	 */
	protected void init(Context context) {
		sContext = context;

		// 日志（始终关闭）
		Logger.setDebug(false);
		Logger.setTag(TAG);

		// 初始化
		NoHttp.initialize(sContext, new NoHttp.Config()
				// 设置全局连接超时时间，单位ms
				.setConnectTimeout(15000)
				// 设置全局服务器响应超时时间，单位ms
				.setReadTimeout(30000)
				// 设置使用OkHttp
				.setNetworkExecutor(new OkHttpNetworkExecutor())
		);

		// 请求队列
		mRequestQueue = NoHttp.newRequestQueue(10);
		// Downloads use their own queue, separate from the REST request queue.
		mDownloadQueue = NoHttp.newDownloadQueue();
	}

	/**
	 * 获取公共参数
	 *
	 * @param params
	 * @return
	 */
	protected static Map<String, String> getCommonReqParams(Map<String, String> params) {
		// Writes into the caller's map and returns that same map, so any existing keys with these
		// names are overwritten.
		params.put("game_id", ConstNB.GAME_ID);
		params.put("pf_key", ConstSDK.PF_KEY_TO_BELSANO);
		params.put("sdk_ver", "3.8.6");
		params.put("game_ver", NBUtils.getVersion(sContext));
		params.put("bundle_id", NBUtils.getBundleID(sContext));
		params.put("plat", "android");
		params.put("chid", NBUtils.getCHID(sContext));
		params.put("udid", NBUtils.getDeviceUDID(sContext));
		// Unix time in whole seconds, converted to a string.
		params.put("time", NBUtils.currentTimeStampSec() + "");
		params.put("imei1", NBUtils.getImei1(sContext));
		params.put("imei2", NBUtils.getImei2(sContext));
		params.put("phonenum", NBUtils.getPhoneNumber(sContext));
		params.put("ua", NBUtils.getUa(sContext));
		params.put("mac", NBUtils.getMAC(sContext));
		params.put("meid", NBUtils.getMeid(sContext));
		params.put("uuid", NBUtils.getUUID());
		params.put("android_id", NBUtils.getAndroidId(sContext));

		// Added before signing so the debug flag is covered by the signature.
		if (ConstNB.DEBUG) {
			params.put("debug", "1");
		}

		// Signed last: the signature covers every entry already in the map, so a key added after
		// this line would not be covered.
		params.put("sign", getSign(params));

		return params;
	}

	/**
	 * 计算签名
	 *
	 * @param params
	 * @return
	 */
	protected static String getSign(Map<String, String> params) {
		// Builds a query-style string from the entries in the order NBUtils.sortMapByKey returns
		// them, URL-encoding each key and value as UTF-8, then hashes it with HMAC-MD5 under the
		// game key. For example, entries a=1 and then b=x y give a=1&b=x+y before hashing.
		try {
			// 排序
			Map<String, String> newParams = NBUtils.sortMapByKey(params);
			// 签名拼接字符串
			StringBuffer keyStr = new StringBuffer("");
			// 遍历map拼接
			Iterator<Map.Entry<String, String>> iterator = newParams.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> mapEntry = iterator.next();
				String value = mapEntry.getValue();
				// Entries with a null value are skipped and add nothing to the signed string.
				if (value != null) {
					keyStr.append(URLEncoder.encode(mapEntry.getKey(), "UTF-8"))
							.append("=").append(URLEncoder.encode(value, "UTF-8")).append("&");
				}
			}
			// 去除末尾的&符号
			keyStr = new StringBuffer(keyStr.length() > 1 ? keyStr.substring(0, keyStr.length() - 1) : "");

			// The trailing & has already been removed above; an empty map hashes an empty string.
			String sign = NBUtils.HmacMd5(keyStr.toString(), ConstNB.GAME_KEY);
			// An empty hash is replaced by a fixed marker, so callers always get a non-empty sign
			// value.
			return sign.isEmpty() ? "SIGN-NOT-UNSUPPORTED" : sign;
		} catch (Exception e) {
			// Any exception from encoding or hashing yields a second fixed marker instead of
			// propagating.
			return "URLENCODE-NOT-UNSUPPORTED";
		}
	}

	/**
	 * 获取字符串数据
	 *
	 * @param url
	 * @param params
	 * @param nbResult
	 */
	protected void getJsonRequest(String url, Map<String, String> params, final NBHTTPResult nbResult) {
		// 根据url构建GET方式的StringRequest
		Request<String> mRequest = new StringRequest(url, RequestMethod.GET);

		// 添加请求参数
		mRequest.add(params);

		// 请求回调
		mRequestQueue.add(0, mRequest, new OnResponseListener<String>() {
			@Override
			public void onStart(int what) {
			}

			// Any status other than 200, or a body that is not a JSON object, is routed to
			// onFailed below, so the caller then gets onFailed(null) and never sees the body.
			@Override
			public void onSucceed(int what, Response<String> response) {
				Logger.i("onSucceed:what/" + what + ",httpCode/" + response.responseCode() + ",httpBody:" + response.get());
				// 请求执行成功，并收到回复
				if (response.responseCode() != 200) {
					onFailed(what, response);
				} else {
					// 解析Json
					try {
						nbResult.onSuccess(new JSONObject(response.get()));
					} catch (JSONException e) {
						onFailed(what, response);
					}
				}
			}

			// Handles both transport failures and the cases routed from onSucceed; no error detail
			// reaches the caller.
			@Override
			public void onFailed(int what, Response<String> response) {
				// 请求失败
				nbResult.onFailed(null);
			}

			@Override
			public void onFinish(int what) {
			}
		});
	}

	/**
	 * post请求
	 *
	 * @param url
	 * @param params
	 * @param nbResult
	 */
	protected void post(String url, Map<String, String> params, final NBHTTPResult nbResult) {
		// 根据url构建POST方式的StringRequest
		Request<String> mRequest = new StringRequest(url, RequestMethod.POST);

		// 添加请求参数
		mRequest.add(params);

		// 请求回调
		mRequestQueue.add(0, mRequest, new OnResponseListener<String>() {
			@Override
			public void onStart(int what) {
			}

			// Turns every outcome into a JSONObject with code, msg and data; only a body whose own
			// code is 200 reaches onSuccess.
			@Override
			public void onSucceed(int what, Response<String> response) {
				Logger.i("onSucceed:what/" + what + ",httpCode/" + response.responseCode() + ",httpBody:" + response.get());

				// 返回结果
				JSONObject result = null;

				// 请求执行成功，并收到回复
				try {
					// 默认为无效JSON
					result = new JSONObject("{\"code\"=999,\"msg\"=\"\",\"data\"={}}");

					// A non-200 status keeps code 999 and records the status in msg; for example,
					// 404 gives HTTP错误码:404.
					if (response.responseCode() != 200) {
						// HTTP返回值非200
						result.put("msg", "HTTP错误码:" + response.responseCode());
					} else {
						// 解析Json
						JSONObject temp = new JSONObject(response.get());
						// getInt and getString throw when the body lacks code or msg, which sends
						// control to the outer catch.
						result.put("code", temp.getInt("code"));
						result.put("msg", temp.getString("msg"));

						// data可能是对象或数组
						try {
							// data is read as an object first and then as an array; if it is
							// neither, the exception reaches the outer catch.
							result.put("data", temp.getJSONObject("data"));
						} catch (Exception e) {
							result.put("data", temp.getJSONArray("data"));
						}
					}
				} catch (Exception e) {
					// Any parse failure discards values already copied and rebuilds the default
					// object with code 999 and the raw body in msg.
					try {
						// JSON错误
						result = new JSONObject("{\"code\"=999,\"msg\"=\"\",\"data\"={}}");
						result.put("msg", "JSON解析错误：" + response.get());
					} catch (Exception e2) {
						// 不会触发
					}
				}

				// The server's own code decides the outcome; for example, HTTP 200 with a body
				// code of 500 still goes to onFailed.
				int code = result.optInt("code");
				if (code == 200) {
					nbResult.onSuccess(result);
				} else {
					// Codes 888 and 889 also show msg to the user through sContext before onFailed
					// is called; any other non-200 code only reaches onFailed.
					if (code == 888) {
						// toast类型错误
						Toast.makeText(sContext, result.optString("msg"), Toast.LENGTH_LONG).show();
					} else if (code == 889) {
						// Dialog类型错误
						new AlertDialog.Builder(sContext)
								.setMessage(result.optString("msg"))
								.setPositiveButton("知道了", null)
								.setCancelable(false)
								.create()
								.show();
					}

					nbResult.onFailed(result);
				}
			}

			// On transport failure the exception message goes into msg with code 999; if building
			// that JSON throws, the callback is skipped and only a log line is written.
			@Override
			public void onFailed(int what, Response<String> response) {
				// 请求失败
				try {
					JSONObject result = new JSONObject("{\"code\"=999,\"msg\"=\"\",\"data\"={}}");
					result.put("msg", "HTTP发送失败：" + response.getException().getMessage());
					nbResult.onFailed(result);
				} catch (Exception e) {
					NBUtils.log(TAG, "post:OnResponseListener:onFailed:因JSON异常失败，callback无法执行");
				}
			}

			@Override
			public void onFinish(int what) {
			}
		});
	}

	/**
	 * 文件下载
	 *
	 * @param url            　下载地址
	 * @param fileFolder     下载保存路径
	 * @param fileName       文件名
	 * @param downloadListener 下载回调
	 * @param isDeleteOld    是否删除之前同名文件
	 */
	protected void download(String url, String fileFolder, String fileName,
							DownloadListener downloadListener, boolean isDeleteOld) {
		// 构建下载请求，参数1：url；参数2：文件保存文件夹；参数3：文件名；参数4：如果遇到重名文件是否重新创建并下载不管是否创建成功；参数5：是否删除已经存在的文件。
		DownloadRequest downloadRequest = NoHttp.createDownloadRequest(url, fileFolder, fileName, true, isDeleteOld);
		/**
		 * what：下载队列中的标记，和类似Handler的what一样；
		 * downloadRequest：请求的对象；
		 * downloadListener：监听器。
		 */
		mDownloadQueue.add(0, downloadRequest, downloadListener);
	}
}
