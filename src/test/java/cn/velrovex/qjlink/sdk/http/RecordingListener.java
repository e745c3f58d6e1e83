/*
 * Makes the SDK's asynchronous callbacks waitable. onSuccess and onError both store the callback's
 * name and payload, then release a one-count latch. await blocks up to 20 seconds for that release
 * and fails the test if it never comes.
 */
package cn.velrovex.qjlink.sdk.http;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Keeps the first answer a listener gets: which method, and the body. */
public final class RecordingListener implements OnLoadDataListener {
    private final CountDownLatch answered = new CountDownLatch(1);
    public String method;
    public String body;

    @Override
    public void onSuccess(String data) {
        answer("onSuccess", data);
    }

    @Override
    public void onError(String msg) {
        answer("onError", msg);
    }

    private void answer(String method, String body) {
        this.method = method;
        this.body = body;
        answered.countDown();
    }

    public RecordingListener await() throws InterruptedException {
        // await returns this, so callers can chain straight from call to the fields.
        assertTrue("the listener got no answer", answered.await(20, TimeUnit.SECONDS));
        return this;
    }
}
