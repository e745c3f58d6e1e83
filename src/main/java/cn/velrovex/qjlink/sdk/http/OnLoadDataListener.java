package cn.velrovex.qjlink.sdk.http;

public abstract interface OnLoadDataListener {
    public abstract void onSuccess(String data);

    public abstract void onError(String msg);
}
