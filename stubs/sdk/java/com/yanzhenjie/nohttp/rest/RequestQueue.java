// Stand-in for the NoHttp library (com.yanzhenjie.nohttp.rest): sends the requests with
// HttpURLConnection on its worker threads and answers on the main thread.
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    private final ExecutorService mExecutor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final int mConnectTimeout;
    private final int mReadTimeout;

    public RequestQueue(int threadPoolSize, int connectTimeout, int readTimeout) {
        mExecutor = Executors.newFixedThreadPool(Math.max(1, threadPoolSize), r -> {
            Thread t = new Thread(r, "NoHttp-request");
            t.setDaemon(true);
            return t;
        });
        mConnectTimeout = connectTimeout;
        mReadTimeout = readTimeout;
    }

    /**
     * A request here cannot be cancelled once added, unlike NoHttp's requests; it always runs and
     * always ends in onFinish.
     */
    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        mExecutor.execute(() -> {
            mMainHandler.post(() -> listener.onStart(what));
            Response<T> response;
            boolean sent;
            try {
                response = send(request);
                sent = true;
            } catch (Exception e) {
                response = new Response<>(-1, null, e);
                sent = false;
            }
            final Response<T> answer = response;
            final boolean ok = sent;
            mMainHandler.post(() -> {
                try {
                    if (ok) {
                        listener.onSucceed(what, answer);
                    } else {
                        listener.onFailed(what, answer);
                    }
                } finally {
                    listener.onFinish(what);
                }
            });
        });
    }

    private <T> Response<T> send(Request<T> request) throws Exception {
        String params = request.encodedParams();
        String url = request.url();
        boolean post = request.method() == RequestMethod.POST;
        if (!post && !params.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + params;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);
            conn.setRequestMethod(request.method().name());
            if (post) {
                byte[] body = params.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            InputStream in;
            try {
                in = conn.getInputStream();
            } catch (IOException e) {
                in = conn.getErrorStream();
            }
            byte[] body = readAll(in);
            return new Response<>(code, request.parseResponse(body, conn.getContentType()), null);
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) {
            return out.toByteArray();
        }
        try (InputStream is = in) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }
}
