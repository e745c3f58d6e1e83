package cn.velrovex.qjlink.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.velrovex.qjlink.sdk.QJLinkManager;
import cn.velrovex.qjlink.sdk.http.RecordingListener;
import cn.velrovex.qjlink.sdk.http.TaskPool;
import cn.velrovex.qjlink.sdk.util.ApiConfig;

/**
 * The app's part of a sign-in, one call a run (see README): -Dmobile=M asks for the image captcha,
 * -Dmobile=M -Dcaptcha=C for the SMS code, -Dmobile=M -Dcode=N logs in.
 * Robolectric plays the phone; -DbaseUrl (default http://127.0.0.1:8080) names the service.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {
    @Test
    public void run() throws Exception {
        // The base URL is set before the manager is made, since the SDK reads it only once.
        ApiConfig.baseUrl = System.getProperty("baseUrl", "http://127.0.0.1:8080");
        QJLinkManager manager = manager(System.getProperty("clientId", "demo-client"));
        // An unset mobile is sent as an empty string, not left out.
        RecordingListener listener = call(manager, System.getProperty("mobile", ""), System.getProperty("captcha"), System.getProperty("code"));
        System.out.println(listener.method + ": " + listener.body);

        // a successful login uploads the device's details in the background: let that finish
        Field pool = TaskPool.class.getDeclaredField("executor");
        // The executor field is private and static, so a rename in TaskPool breaks this with
        // NoSuchFieldException.
        pool.setAccessible(true);
        ExecutorService executor = (ExecutorService) pool.get(null);
        // After shutdown this executor takes no new tasks. The wait result is ignored, so the run
        // ends after 20 s either way.
        executor.shutdown();
        executor.awaitTermination(20, TimeUnit.SECONDS);
    }

    /** The app's setup: the QJClientId its manifest declares, READ_PHONE_STATE its user grants. */
    public static QJLinkManager manager(String clientId) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("QJClientId", clientId);
        // The client id goes into the package's metadata, where the manager looks for it as if the
        // manifest declared it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // The permission lets the SDK read the IMEI and IMSI for the device upload.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return QJLinkManager.getInstance(app);
    }

    /** One call: the SMS code when a captcha is given, the login when a code is, else the image captcha. */
    public static RecordingListener call(QJLinkManager manager, String mobile, String captcha, String code)
            throws InterruptedException {
        RecordingListener listener = new RecordingListener();
        // A captcha wins when both a captcha and a code are given.
        if (captcha != null) {
            manager.requestPassword(captcha, mobile, listener);
        } else if (code != null) {
            manager.requestLogin(mobile, code, listener);
        } else {
            manager.requestImageCode(mobile, listener);
        }
        // This blocks until the first answer and fails the test after 20 s.
        return listener.await();
    }
}
