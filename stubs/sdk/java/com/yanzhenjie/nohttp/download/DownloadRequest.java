// Stand-in for the NoHttp library (com.yanzhenjie.nohttp.download): what to download and where to
// (made by NoHttp.createDownloadRequest).
package com.yanzhenjie.nohttp.download;

public class DownloadRequest {
    final String url;
    final String fileFolder;
    final String fileName;
    final boolean redownload;
    final boolean isDeleteOld;

    public DownloadRequest(String url, String fileFolder, String fileName, boolean redownload, boolean isDeleteOld) {
        this.url = url;
        this.fileFolder = fileFolder;
        this.fileName = fileName;
        this.redownload = redownload;
        this.isDeleteOld = isDeleteOld;
    }
}
