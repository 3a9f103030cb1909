package com.gardario.android.anywhere.agora.chat.models;

/**
 * Envelope of every uniform-API reply: errorCode "0x0" means success, and result holds the payload.
 */
public class HttpResponse<T> {
    private String errorCode;
    private String errorInfo;
    private T result;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public T getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "HttpResponse{" +
                "errorCode='" + errorCode + '\'' +
                ", errorInfo='" + errorInfo + '\'' +
                ", result=" + result +
                '}';
    }
}
