/*
 * Turns the raw reply of the captcha request into a success or an error for the listener stored on
 * QJLinkManager. A JSON body with integer code 0 goes to onSuccess unchanged, and any other code
 * goes to onError with the same raw text. The listener is read from the manager when the reply
 * arrives on a TaskPool thread, not when this object is built.
 */
package cn.velrovex.qjlink.sdk;

import cn.velrovex.qjlink.sdk.http.OnLoadDataListener;

import org.json.JSONException;
import org.json.JSONObject;

final class ImageCodeCallback implements OnLoadDataListener {
    private QJLinkManager manager;

    ImageCodeCallback(QJLinkManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSuccess(String result) {
        if (result != null) {
            try {
                JSONObject jobj = new JSONObject(result);
                // getInt throws JSONException when code is absent or not numeric; the catch below
                // then reports onError(null), just like a null reply.
                int code = jobj.getInt("code");
                if (code == 0) {
                    if (this.manager.callback != null){
                        this.manager.callback.onSuccess(result);
                    }
                } else {
                    if (this.manager.callback != null){
                        this.manager.callback.onError(result);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (this.manager.callback != null){
                    this.manager.callback.onError(null);
                }
            }
        } else {
            if (this.manager.callback != null){
                this.manager.callback.onError(null);
            }
        }
    }

    @Override
    public final void onError(String errorMessage) {
        if (this.manager.callback != null){
            this.manager.callback.onError(errorMessage);
        }
    }
}
