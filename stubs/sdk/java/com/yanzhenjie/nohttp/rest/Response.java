// Stand-in for the NoHttp library (com.yanzhenjie.nohttp.rest): the answer to a request: HTTP status
// (-1 when the request could not be sent), the parsed body and the exception of a failed send.
package com.yanzhenjie.nohttp.rest;

public class Response<T> {
    private final int responseCode;
    private final T result;
    private final Exception exception;

    Response(int responseCode, T result, Exception exception) {
        this.responseCode = responseCode;
        this.result = result;
        this.exception = exception;
    }

    public int responseCode() {
        return responseCode;
    }

    public T get() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
