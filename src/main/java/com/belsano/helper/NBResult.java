/*
 * Single callback carrying an int result code and string extras; DEFAULT_RESULT is one shared map.
 */
package com.belsano.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK结果回调
 */
public interface NBResult {
    /**
     * 无附加数据的结果
     */
    Map<String, String> DEFAULT_RESULT = new HashMap<String, String>();

    void onResult(int resultCode, Map<String, String> extras);
}
