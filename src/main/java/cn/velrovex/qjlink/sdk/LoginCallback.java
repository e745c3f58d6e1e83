/*
 * Handles the reply to the verify-code submission, which is the login step. A code of 0 first
 * starts a device-details upload through SdkApi and then reports the raw reply to the manager's
 * current listener. Any other code, unparseable JSON or a null reply goes to onError, with the raw
 * text for a nonzero code and null otherwise.
 */
package cn.velrovex.qjlink.sdk;

import cn.velrovex.qjlink.sdk.http.OnLoadDataListener;
import cn.velrovex.qjlink.sdk.http.SdkApi;

import org.json.JSONException;
import org.json.JSONObject;

final class LoginCallback implements OnLoadDataListener {
    private QJLinkManager manager;
    /**
     * Kept so that the follow-up device upload is tagged with the same mobile number used to log
     * in.
     */
    private final String mobile;

    LoginCallback(QJLinkManager manager, String mobile) {
        this.manager = manager;
        this.mobile = mobile;
    }

    @Override
    public final void onSuccess(String result) {
        if (result != null) {
            try {
                if (result != null) {
                    JSONObject jobj = new JSONObject(result);
                    int code = jobj.getInt("code");
                    if (code == 0) {
                        // The upload is queued before the caller hears of success; it is sent with
                        // no listener, so its outcome never reaches the caller.
                        SdkApi.submitDeviceInfo(this.manager.context, this.manager.clientId, this.mobile);
                        if (this.manager.callback != null){
                            this.manager.callback.onSuccess(result);
                        }
                    } else {
                        if (this.manager.callback != null){
                            this.manager.callback.onError(result);
                        }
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
