package cn.velrovex.qjlink.sdk.http;

/**
 * Receives a request's reply or error text as a raw string, which may be null.
 */
public interface OnLoadDataListener {
    void onSuccess(String data);

    void onError(String msg);
}
