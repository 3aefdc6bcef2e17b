// Stand-in for the NoHttp library (com.yanzhenjie.nohttp): the entry point that keeps the
// global settings and makes the request and download queues (they use HttpURLConnection).
package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.RequestQueue;

public class NoHttp {
    private static Config sConfig = new Config();

    private NoHttp() {
    }

    /** The context is not needed by HttpURLConnection; only the config is kept. */
    public static void initialize(Context context, Config config) {
        sConfig = config != null ? config : new Config();
    }

    public static RequestQueue newRequestQueue(int threadPoolSize) {
        return new RequestQueue(threadPoolSize, sConfig.connectTimeout, sConfig.readTimeout);
    }

    public static DownloadQueue newDownloadQueue() {
        return new DownloadQueue(sConfig.connectTimeout, sConfig.readTimeout);
    }

    /**
     * @param redownload  an existing file of that name is downloaded again (else it is taken as it is)
     * @param isDeleteOld an existing file of that name is deleted before the download
     */
    public static DownloadRequest createDownloadRequest(String url, String fileFolder, String fileName,
                                                        boolean redownload, boolean isDeleteOld) {
        return new DownloadRequest(url, fileFolder, fileName, redownload, isDeleteOld);
    }

    public static class Config {
        private int connectTimeout = 10000;
        private int readTimeout = 10000;
        private Object networkExecutor;

        public Config setConnectTimeout(int timeout) {
            connectTimeout = timeout;
            return this;
        }

        public Config setReadTimeout(int timeout) {
            readTimeout = timeout;
            return this;
        }

        /** Kept only; the stand-in always sends with HttpURLConnection. */
        public Config setNetworkExecutor(Object executor) {
            networkExecutor = executor;
            return this;
        }
    }
}
