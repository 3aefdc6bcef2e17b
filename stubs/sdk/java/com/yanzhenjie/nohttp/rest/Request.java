// Stand-in for the NoHttp library (com.yanzhenjie.nohttp.rest): a request (url, method, params)
// that a RequestQueue sends; subclasses turn the body into T.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Request<T> {
    private final String url;
    private final RequestMethod method;
    private final Map<String, String> params = new LinkedHashMap<>();

    protected Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    public void add(Map<String, String> params) {
        if (params != null) {
            this.params.putAll(params);
        }
    }

    String url() {
        return url;
    }

    RequestMethod method() {
        return method;
    }

    /** The params as application/x-www-form-urlencoded UTF-8; null keys and values are left out. */
    String encodedParams() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    protected abstract T parseResponse(byte[] body, String contentType) throws Exception;
}
