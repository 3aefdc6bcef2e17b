// Stand-in for the NoHttp library (com.yanzhenjie.nohttp.download): downloads to folder/fileName
// with HttpURLConnection on a worker thread and answers on the main thread.
package com.yanzhenjie.nohttp.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadQueue {
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NoHttp-download");
        t.setDaemon(true);
        return t;
    });
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final int mConnectTimeout;
    private final int mReadTimeout;

    public DownloadQueue(int connectTimeout, int readTimeout) {
        mConnectTimeout = connectTimeout;
        mReadTimeout = readTimeout;
    }

    /**
     * Downloads run one at a time on a single daemon thread, whereas NoHttp's download queue can
     * run several at once and also reports start and progress.
     */
    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        mExecutor.execute(() -> {
            try {
                final String path = download(request);
                mMainHandler.post(() -> listener.onFinish(what, path));
            } catch (final Exception e) {
                mMainHandler.post(() -> listener.onDownloadError(what, e));
            }
        });
    }

    private String download(DownloadRequest request) throws IOException {
        File folder = new File(request.fileFolder);
        File target = new File(folder, request.fileName);
        if (target.exists()) {
            if (!request.isDeleteOld && !request.redownload) {
                return target.getAbsolutePath();
            }
            if (!target.delete()) {
                throw new IOException("Cannot delete " + target);
            }
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        File part = new File(folder, request.fileName + ".part");
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + request.url);
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
    }
}
