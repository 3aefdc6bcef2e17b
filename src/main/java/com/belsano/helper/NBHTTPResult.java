/*
 * Callback pair for a network request; either outcome arrives as a JSONObject.
 */
package com.belsano.helper;

import org.json.JSONObject;

/**
 * 网络请求结果回调
 */
public interface NBHTTPResult {
    void onSuccess(JSONObject result);

    void onFailed(JSONObject result);
}
