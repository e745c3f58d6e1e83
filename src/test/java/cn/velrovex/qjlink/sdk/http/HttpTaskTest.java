/*
 * Sends HttpTask requests through TaskPool to a JDK HttpServer on a free loopback port. The
 * server's handler records the method, raw query, headers and body of each request into volatile
 * fields, which the test reads once the listener's await returns. It answers 302 with a Location
 * for /moved and 200 with "answer" for anything else. Every request goes through send, with the
 * same two params and one header and a different method constant. The method constant is checked
 * against the verb and encoding the server saw. The last test stops the server first to reach the
 * failure path.
 */
package cn.velrovex.qjlink.sdk.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    private HttpServer server;
    private String url;
    /**
     * Volatile because the handler thread writes these fields while the test thread reads them.
     */
    private volatile String requestMethod;
    private volatile String query;
    private volatile Headers headers;
    private volatile String body;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requestMethod = exchange.getRequestMethod();
            query = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
            // The body is read fully before any response is sent, so it is recorded before the
            // client can see an answer.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean moved = exchange.getRequestURI().getPath().equals("/moved");
            byte[] answer = "answer".getBytes(StandardCharsets.UTF_8);
            if (moved) {
                exchange.getResponseHeaders().set("Location", "/elsewhere");
            }
            // Length -1 sends the 302 with no body; the 200 declares the exact byte length of
            // "answer".
            exchange.sendResponseHeaders(moved ? 302 : 200, moved ? -1 : answer.length);
            if (!moved) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        // The URL uses the port the server actually bound, since port 0 was requested.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Every request carries mobile and captcha params and the client id header. method is
     * HttpTask's mode constant, and path selects 200 or 302 on the server.
     */
    private RecordingListener send(int method, String path) throws InterruptedException {
        HttpTask task = new HttpTask(method, url + path);
        Map params = new HashMap();
        params.put("mobile", "13800138000");
        params.put("captcha", "AB12");
        task.setParams(params);
        task.addHeader("7GAPI-CLIENT-ID", "client-1");
        RecordingListener listener = new RecordingListener();
        task.setCallback(listener);
        // TaskPool runs the task asynchronously. await blocks up to 20 seconds, and the handler
        // fields were set before the response went out.
        TaskPool.execute(task);
        return listener.await();
    }

    private static Set<String> pairs(String encoded) {
        // Compared as sets because the HashMap gives no fixed param order.
        return new HashSet<>(Arrays.asList(encoded.split("&")));
    }

    @Test
    public void getSendsTheParamsAsQueryWithTheHeaders() throws Exception {
        RecordingListener listener = send(1, "/get");
        assertEquals("GET", requestMethod);
        assertEquals(Set.of("mobile=13800138000", "captcha=AB12"), pairs(query));
        assertEquals("client-1", headers.getFirst("7GAPI-CLIENT-ID"));
        assertEquals("onSuccess", listener.method);
        assertEquals("answer", listener.body);
    }

    @Test
    public void formPostSendsTheParamsAsBodyWithTheHeaders() throws Exception {
        RecordingListener listener = send(2, "/form");
        assertEquals("POST", requestMethod);
        // A null query shows the form POST puts nothing in the URL.
        assertEquals(null, query);
        assertEquals(Set.of("mobile=13800138000", "captcha=AB12"), pairs(body));
        // Only the media type is checked, so a "; charset=..." suffix does not fail the test.
        assertEquals("application/x-www-form-urlencoded", headers.getFirst("Content-Type").split(";")[0]);
        assertEquals("client-1", headers.getFirst("7GAPI-CLIENT-ID"));
        assertEquals("answer", listener.body);
    }

    @Test
    public void connectionGetAnswersStatusLocationAndBodyWithoutFollowingRedirects() throws Exception {
        // Mode 3 answers a JSON object of StatusCode, Location and responseData instead of the raw
        // body.
        JSONObject moved = new JSONObject(send(3, "/moved").body);
        assertEquals("GET", requestMethod);
        assertEquals(Set.of("mobile=13800138000", "captcha=AB12"), pairs(query));
        assertEquals(302, moved.getInt("StatusCode"));
        assertEquals("/elsewhere", moved.getString("Location"));
        // The 302 was sent with no body, so responseData is empty.
        assertEquals("", moved.getString("responseData"));

        JSONObject ok = new JSONObject(send(3, "/ok").body);
        assertEquals(200, ok.getInt("StatusCode"));
        assertEquals("answer", ok.getString("responseData"));
    }

    @Test
    public void unreachableServerEndsInNetworkError() throws Exception {
        // Stopping the server before sending makes the connection fail, exercising the error
        // callback.
        server.stop(0);
        RecordingListener listener = send(4, "/json");
        assertEquals("onError", listener.method);
        assertEquals("{\"msg\":\"网络异常\"}", listener.body);
    }
}
