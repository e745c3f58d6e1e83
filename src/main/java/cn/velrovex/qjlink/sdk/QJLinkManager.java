/*
 * Public entry point of the SDK: one shared instance holds the application context, the client id
 * read from manifest meta-data and the listener of the latest request. Each request method stores
 * its listener and hands SdkApi a callback object that reads that field back when the reply
 * arrives. Nothing here enforces an order among the captcha, verify-code and login calls.
 */
package cn.velrovex.qjlink.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.velrovex.qjlink.sdk.http.OnLoadDataListener;
import cn.velrovex.qjlink.sdk.http.SdkApi;
import cn.velrovex.qjlink.sdk.util.DeviceInfo;

public class QJLinkManager {

    private static QJLinkManager instance = null;
    Context context = null;
    String clientId = null;
    /**
     * Read by the three callback classes when a reply arrives; each request method overwrites it,
     * so a reply is delivered to whichever listener was set most recently.
     */
    OnLoadDataListener callback = null;

    public static QJLinkManager getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new QJLinkManager();
            // Only the application context is kept, so the long-lived singleton does not hold a
            // reference to an Activity.
            instance.context = context.getApplicationContext();
            try {
                instance.clientId = DeviceInfo.getClientId(context);
            } catch (PackageManager.NameNotFoundException e) {
                // A failed lookup leaves clientId null for every later request made through this
                // instance.
                e.printStackTrace();
            }
        }
        return instance;
    }

    public void requestImageCode(String mobile,OnLoadDataListener onLoadDataListener)
    {
        this.callback = onLoadDataListener;
        SdkApi.requestCaptcha(clientId, mobile,new ImageCodeCallback(this));
    }


    public void requestPassword(String captcha,String mobile,OnLoadDataListener onLoadDataListener)
    {
        this.callback = onLoadDataListener;
        SdkApi.requestVerifyCode(captcha,clientId, mobile,new PasswordCallback(this));
    }

    public void requestLogin(String mobile,String verifyCode,OnLoadDataListener onLoadDataListener)
    {
        this.callback = onLoadDataListener;
        SdkApi.submitVerifyCode(clientId, mobile,verifyCode,new LoginCallback(this, mobile));
    }
}
