/*
 * Builds and queues the SDK's four HTTP calls. Each one creates an HttpTask with method 4 (a JSON
 * POST), adds the same four headers including the client id, fills a parameter map and submits the
 * task to TaskPool. The caller's listener goes into three of the calls; submitDeviceInfo sends
 * none, so its reply is dropped. All methods return at once, and replies arrive later on a pool
 * thread.
 */
package cn.velrovex.qjlink.sdk.http;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import cn.velrovex.qjlink.sdk.util.ApiConfig;
import cn.velrovex.qjlink.sdk.util.DeviceInfo;

public final class SdkApi {
    /**
     * Endpoint URLs are fixed when this class loads, so later changes to ApiConfig.baseUrl do not
     * reach them.
     */
    private static final String captchaUrl = ApiConfig.baseUrl + "/tenant/verify/captcha";
    private static final String verifyCodeUrl = ApiConfig.baseUrl + "/tenant/getVerifyCode";
    private static final String submitCodeUrl = ApiConfig.baseUrl + "/tenant/submitVerifyCode";
    private static final String submitInfoUrl = ApiConfig.baseUrl + "/tenant/submitMobileInformation";
    public static void requestCaptcha(final String clientId, String mobile,OnLoadDataListener listener){
        // Method 4 makes HttpExecutor serialise params as a UTF-8 JSON object and POST it.
        final HttpTask task = new HttpTask(4,captchaUrl);
        Map params = new HashMap();
        params.put("mobile",mobile);
        // Content-Type is set explicitly because the StringEntity built for method 4 is not given
        // a JSON content type.
        task.addHeader("Content-Type","application/json");
        task.addHeader("7GAPI-VERSION","1.0");
        task.addHeader("7GAPI-CLIENT-ID", clientId);
        task.addHeader("7GAPI-DEVICE-TYPE", "0");
        task.setParams(params);
        task.setCallback(listener);
        TaskPool.execute(task);
    }

    public static void requestVerifyCode(String captcha,final String clientId, String mobile,OnLoadDataListener listener){
        final HttpTask task = new HttpTask(4,verifyCodeUrl);
        Map params = new HashMap();
        // The client id travels both in the body and in the client-id header added below.
        params.put("clientId",clientId);
        params.put("mobile",mobile);
        params.put("captcha",captcha);
        task.addHeader("Content-Type","application/json");
        task.addHeader("7GAPI-VERSION","1.0");
        task.addHeader("7GAPI-CLIENT-ID", clientId);
        task.addHeader("7GAPI-DEVICE-TYPE", "0");
        task.setParams(params);
        task.setCallback(listener);
        TaskPool.execute(task);
    }

    public static void submitVerifyCode(String clientId, String mobile,String verificationCode,OnLoadDataListener listener){
        final HttpTask task = new HttpTask(4,submitCodeUrl);
        Map params = new HashMap();
        params.put("clientId",clientId);
        params.put("mobile",mobile);
        params.put("verificationCode",verificationCode);
        task.addHeader("Content-Type","application/json");
        task.addHeader("7GAPI-VERSION","1.0");
        task.addHeader("7GAPI-CLIENT-ID", clientId);
        task.addHeader("7GAPI-DEVICE-TYPE", "0");
        task.setParams(params);
        task.setCallback(listener);
        TaskPool.execute(task);
    }

    /**
     * Collects the IMEI, IMSI (or the IMEI when no subscriber id is available), carrier label,
     * manufacturer and model, and posts them with the mobile number. It is called after a
     * successful login and, with no callback set, its reply and any failure are discarded. It runs
     * on the calling thread up to queuing, so the TelephonyManager reads happen before the task is
     * submitted.
     */
    public static void submitDeviceInfo(Context context, final String clientId, String mobile){
        String imei = DeviceInfo.getImei(context);
        String imsi = DeviceInfo.getImsi(context);
        String phone = DeviceInfo.getPhoneNumber(context);
        String carrier = DeviceInfo.getCarrier(context);
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        final HttpTask task = new HttpTask(4,submitInfoUrl);
        Map params = new HashMap();
        params.put("mobile",mobile);
        params.put("deviceType","0");
        params.put("deviceName",manufacturer);
        params.put("deviceModel",model);
        params.put("carrier",carrier);
        // A null IMEI, IMSI or carrier is left out of the JSON body, because org.json removes a
        // key whose value is null.
        params.put("IMEI",imei);
        params.put("IMSI",imsi);
        task.addHeader("Content-Type","application/json");
        task.addHeader("7GAPI-VERSION","1.0");
        task.addHeader("7GAPI-CLIENT-ID", clientId);
        task.addHeader("7GAPI-DEVICE-TYPE", "0");
        task.setParams(params);
        TaskPool.execute(task);
    }
}
