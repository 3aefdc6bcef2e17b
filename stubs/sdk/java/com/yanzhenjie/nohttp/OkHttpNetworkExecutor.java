// Stand-in for the NoHttp library (com.yanzhenjie.nohttp): the OkHttp executor is only a marker
// here; the stand-in always sends the requests with HttpURLConnection.
package com.yanzhenjie.nohttp;

public class OkHttpNetworkExecutor {
}
