/*
 * A Runnable that performs one HTTP request on a TaskPool thread and reports the outcome to an
 * optional listener. SdkApi creates the task with a method code and URL, then sets headers, params
 * and the callback before queuing it. run delegates to its own HttpExecutor and turns any
 * IOException into a JSON error string for onError. A failure is never passed to onSuccess, but a
 * null result can be.
 */
package cn.velrovex.qjlink.sdk.http;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import cn.velrovex.qjlink.sdk.util.Logger;

public class HttpTask implements Runnable {

    private OnLoadDataListener callback;
    private String url = null;
    private Map params = null;
    /**
     * The default of 1 is always replaced by the constructor's argument.
     */
    private int method = 1;
    /**
     * Each task owns its own executor, so headers added to one task never leak into another.
     */
    private HttpExecutor executor;

    public final void setParams(Map params) {
        this.params = params;
    }

    public final void addHeader(String headName, String headValue) {
        this.executor.addHeader(headName, headValue);
    }

    public final void setCallback(OnLoadDataListener callback) {
        this.callback = callback;
    }

    public HttpTask(int method, String url) {
        this.method = method;
        this.executor = new HttpExecutor();
        this.url = url;
    }

    @Override
    public void run() {
        // An empty URL ends the task without calling the listener, so the caller receives neither
        // success nor error.
        if (url == null || "".equals(url)) {
            return;
        }
        try {
            String result = this.executor.request(this.url, this.method, this.params);
            if (this.callback == null) {
                return;
            }
            // result can be null, for example with an unknown method code, and is still passed to
            // onSuccess.
            callback.onSuccess(result);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            StringBuilder trace = new StringBuilder();
            for (StackTraceElement s : stackTraceElements) {
                trace.append(s.toString());
                trace.append("\n");
            }
            Logger.log(HttpTask.class.getSimpleName() + "   ClientProtocolException:" + trace.toString());
            if (this.callback != null) {
                JSONObject jobj = new JSONObject();
                try {
                    // The error payload is a JSON object with a single msg key holding a fixed
                    // text, which the callbacks forward to the caller unchanged.
                    jobj.put("msg", "网络异常");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                this.callback.onError(jobj.toString());
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.log(HttpTask.class.getSimpleName() + "   IOException:" + e.getMessage());
            if (this.callback != null) {
                JSONObject jobj = new JSONObject();
                try {
                    jobj.put("msg", "网络异常");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                this.callback.onError(jobj.toString());
            }
            return;
        }
    }
}
