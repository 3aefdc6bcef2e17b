// Stand-in for the NoHttp library (com.yanzhenjie.nohttp.download): the callbacks of a download,
// on the main thread (only the end and the error).
package com.yanzhenjie.nohttp.download;

public interface DownloadListener {
    void onFinish(int what, String filePath);

    void onDownloadError(int what, Exception exception);
}
