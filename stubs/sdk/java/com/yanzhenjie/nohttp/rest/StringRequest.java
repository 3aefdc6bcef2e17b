// Stand-in for the NoHttp library (com.yanzhenjie.nohttp.rest): a request whose answer is the body
// as a String (charset from the Content-Type, UTF-8 without one).
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringRequest extends Request<String> {

    public StringRequest(String url, RequestMethod method) {
        super(url, method);
    }

    @Override
    protected String parseResponse(byte[] body, String contentType) {
        Charset charset = StandardCharsets.UTF_8;
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        charset = Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return new String(body, charset);
    }
}
