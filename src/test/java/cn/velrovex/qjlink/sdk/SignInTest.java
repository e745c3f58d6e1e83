/*
 * Drives the SDK's full sign-in under Robolectric against a local tenant service. The first setUp
 * starts that service on a free loopback port and points ApiConfig.baseUrl at it. Each setUp then
 * builds a manager that carries the client id. The sign-in test asks for the captcha, the SMS code
 * and the login in that order, reading the captcha from the reply body and the code from the
 * service. It then waits on the service's devices queue for the background device upload. The last
 * test feeds bodies straight to the callbacks and needs no service.
 */
package cn.velrovex.qjlink.sdk;

import static cn.velrovex.qjlink.sdk.example.LoginExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import cn.velrovex.qjlink.sdk.example.LoginExample;
import cn.velrovex.qjlink.sdk.http.OnLoadDataListener;
import cn.velrovex.qjlink.sdk.http.RecordingListener;
import cn.velrovex.qjlink.sdk.util.ApiConfig;
import cn.velrovex.qjlink.sdk.util.DeviceInfoTest;
import tenant.TenantService;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /** Started once per run: SdkApi reads ApiConfig.baseUrl once. */
    private static TenantService service;
    /**
     * The baseUrl in force before setUp first overwrote it, so the https test still sees the
     * default.
     */
    private static String defaultBaseUrl;
    private QJLinkManager manager;

    @Before
    public void setUp() throws Exception {
        // Only the first setUp of the run finds no service. That setUp captures the default before
        // replacing it; later tests reuse both values. Port 0 lets the OS pick a free port, which
        // port() reads back.
        if (service == null) {
            defaultBaseUrl = ApiConfig.baseUrl;
            service = new TenantService(0);
            ApiConfig.baseUrl = "http://127.0.0.1:" + service.port();
        }
        // Declares QJClientId "test-client" in the app's meta-data and grants READ_PHONE_STATE
        // before the manager is obtained.
        manager = LoginExample.manager("test-client");
    }

    private static void assertAnswered(String method, RecordingListener listener) {
        // The recorded body is the failure message, so a wrong callback shows the service's reply.
        assertEquals(listener.body, method, listener.method);
    }

    @Test
    public void signsInWithCaptchaAndSmsCodeThenUploadsTheDevice() throws Exception {
        ShadowTelephonyManager telephony = shadowOf(manager.context.getSystemService(TelephonyManager.class));
        telephony.setDeviceId("860000000000001");
        telephony.setSubscriberId("460011234567890");
        // Clears DeviceInfo's cached IMEI and IMSI so the ids just set on the shadow are the ones
        // uploaded.
        DeviceInfoTest.forgetCachedIds();

        // With neither captcha nor code, call requests the image captcha; the service returns its
        // text in the "captcha" field.
        RecordingListener image = call(manager, "13800138000", null, null);
        assertAnswered("onSuccess", image);
        String captcha = new JSONObject(image.body).getString("captcha");
        assertAnswered("onSuccess", call(manager, "13800138000", captcha, null));
        // The code comes from the service's record for this mobile, which the captcha step above
        // filled.
        assertAnswered("onSuccess", call(manager, "13800138000", null, service.smsCode("13800138000")));

        // The upload runs after login on a background task, so this waits up to 20 seconds; a
        // timeout gives null.
        Map<String, String> device = service.devices.poll(20, TimeUnit.SECONDS);
        assertNotNull("no device details arrived", device);
        assertEquals("test-client", device.get("clientId"));
        assertEquals("13800138000", device.get("mobile"));
        assertEquals(Build.MANUFACTURER, device.get("deviceName"));
        assertEquals(Build.MODEL, device.get("deviceModel"));
        // Expected from the 46001 prefix of the subscriber id set above.
        assertEquals("中国联通", device.get("carrier"));
        assertEquals("860000000000001", device.get("IMEI"));
        assertEquals("460011234567890", device.get("IMSI"));
    }

    @Test
    public void theServiceIsReachedOverHttpsUnlessPointedElsewhere() {
        assertEquals("https", Uri.parse(defaultBaseUrl).getScheme());
    }

    @Test
    public void wrongCaptchaAndWrongCodeEndInTheServicesError() throws Exception {
        // A captcha must exist for this mobile first; "????" cannot match, since generated
        // captchas use only letters and digits.
        assertAnswered("onSuccess", call(manager, "13900139000", null, null));
        RecordingListener wrongCaptcha = call(manager, "13900139000", "????", null);
        assertAnswered("onError", wrongCaptcha);
        assertNotEquals(0, new JSONObject(wrongCaptcha.body).getInt("code"));

        // Generated codes are six digits, so "wrong" never matches.
        RecordingListener wrongCode = call(manager, "13900139000", null, "wrong");
        assertAnswered("onError", wrongCode);
        assertNotEquals(0, new JSONObject(wrongCode.body).getInt("code"));
    }

    @Test
    public void bodiesWithoutACodeEndInErrorWithNoBody() {
        // A bare manager with no context: the callbacks only need its callback field.
        QJLinkManager app = new QJLinkManager();
        OnLoadDataListener[] callbacks = {new ImageCodeCallback(app), new PasswordCallback(app), new LoginCallback(app, "13800138000")};
        for (OnLoadDataListener callback : callbacks) {
            // An HTML page, JSON without a "code" field, and no body at all.
            for (String body : new String[] {"<html>busy</html>", "{\"msg\":\"ok\"}", null}) {
                RecordingListener listener = new RecordingListener();
                app.callback = listener;
                callback.onSuccess(body);
                // The message names the callback and body, so a failure shows which of the nine
                // combinations broke.
                assertEquals(callback.getClass().getSimpleName() + " " + body, "onError", listener.method);
                assertEquals(null, listener.body);
            }
        }
    }
}
