/*
 * Sends one HTTP request and returns the reply body as a string. request picks one of four modes
 * by an integer code: GET or POST through Apache HttpClient, GET through HttpURLConnection, or
 * POST with a JSON body. The headers collected through addHeader are applied to whatever this
 * instance sends. Each call builds a fresh client and shuts it down after the body is read, so no
 * connection is reused across calls. IOExceptions propagate to the caller, which is HttpTask.
 */
package cn.velrovex.qjlink.sdk.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import cn.velrovex.qjlink.sdk.util.Logger;

public class HttpExecutor {

    /**
     * Maps header name to value; values are cast to String when requests are built, so a
     * non-String value would throw ClassCastException.
     */
    private Map headers = new HashMap();

    public final void addHeader(String headName, String headValue) {
        this.headers.put(headName, headValue);
    }

    /**
     * Method codes are 1 for a query-string GET, 2 for a form POST, 3 for a GET through
     * HttpURLConnection wrapped in JSON, and 4 for a JSON POST. A null or empty params map sends
     * no query string or body.
     */
    public final String request(String url, int method, Map params) throws IOException {
        if (method == 1) {
            String requestUrl = url;
            // Pairs are appended in HashMap iteration order, joined by plain string conversion.
            if ((params != null) && (params.size() > 0)) {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(requestUrl + "?");
                Iterator i = params.keySet().iterator();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    Object value = params.get(key);
                    urlBuilder.append(key + "=" + value);
                    urlBuilder.append("&");
                }
                // Removes the trailing separator: params {mobile=1} on url u give u?mobile=1.
                requestUrl = urlBuilder.deleteCharAt(urlBuilder.lastIndexOf("&")).toString();
            }
            return get(requestUrl);
        }
        if (method == 2) {
            UrlEncodedFormEntity entity = null;
            if ((params != null) && (params.size() > 0)) {
                List nameValuePairs = new ArrayList();
                Iterator i = params.keySet().iterator();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    // Form values must be Strings; any other type makes this cast throw
                    // ClassCastException.
                    String value = (String) params.get(key);
                    nameValuePairs.add(new BasicNameValuePair(key, value));
                }
                entity = new UrlEncodedFormEntity(nameValuePairs);
            }
            return post(url, entity);
        }
        if (method == 3) {
            String requestUrl = url;
            if ((params != null) && (params.size() > 0)) {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(requestUrl + "?");
                Iterator i = params.keySet().iterator();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    Object value = params.get(key);
                    urlBuilder.append(key + "=" + value);
                    urlBuilder.append("&");
                }
                // Same query-string building as method 1; only the transport differs.
                requestUrl = urlBuilder.deleteCharAt(urlBuilder.lastIndexOf("&")).toString();
            }
            return getViaUrlConnection(requestUrl);
        }
        if (method == 4) {
            StringEntity jsonEntity = null;
            if ((params != null) && (params.size() > 0)) {
                JSONObject jobj = new JSONObject();
                try {
                    for (Object key : params.keySet()) {
                        // A null map value removes the key in org.json, so such parameters are
                        // left out of the body; a JSONException is only printed, leaving the keys
                        // added before it.
                        jobj.put((String) key, params.get(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The body is encoded as UTF-8 explicitly, regardless of the platform's default
                // charset.
                jsonEntity = new StringEntity(jobj.toString(), "UTF-8");
            }
            return post(url, jsonEntity);
        }
        // An unknown method code yields null. HttpTask passes that to onSuccess, and the callbacks
        // there turn it into onError(null).
        return null;
    }

    private String get(final String url) throws IOException {
        Logger.log("httpManager", "request url:" + url);
        Logger.log(HttpExecutor.class.getSimpleName() + "  request url:" + url);
        // A null or empty URL skips the request and returns null instead of throwing.
        if ((url != null)&&(!"".equals(url))) {
            HttpClient httpClient = createClient();
            HttpGet getRequest = new HttpGet(url);
            if ((headers != null) && (headers.size() > 0)) {
                List<Header> defaultHeaders = new ArrayList();
                for (Object key : headers.keySet()) {
                    defaultHeaders.add(new BasicHeader((String) key, (String) headers.get(key)));
                }
                // Headers are installed as the client's default headers, so the GET request
                // carries them without setting each one on it.
                httpClient.getParams().setParameter("http.default-headers", defaultHeaders);
            }
            HttpResponse response = httpClient.execute(getRequest);
            HttpEntity entity = response.getEntity();
            // The reply body is always decoded as UTF-8, whatever charset the server declares.
            String responseData = EntityUtils.toString(entity, "UTF-8");
            // The client was created for this call alone, so shutting its connection manager down
            // releases the connection right after the body has been read.
            httpClient.getConnectionManager().shutdown();
            Logger.log("httpManager", "response data:" + responseData);
            Logger.log(HttpExecutor.class.getSimpleName() + "  response data:" + responseData);
            return responseData;
        }
        return null;
    }

    private String post(String url, HttpEntity params) throws IOException {
        Logger.log("httpManager", "request url:" + url);
        Logger.log(HttpExecutor.class.getSimpleName() + "  request url:" + url);
        HttpClient httpClient = createClient();
        HttpPost postRequest = new HttpPost(url);
        if (params != null) {
            try {
                // Logging reads the entity into a string; both entity types that request builds
                // can be read repeatedly, so the body is still sent intact.
                Logger.log("httpManager", "request data:" + EntityUtils.toString(params, "UTF-8"));
                Logger.log(HttpExecutor.class.getSimpleName() + "  request data:" + EntityUtils.toString(params, "UTF-8"));
                postRequest.setEntity(params);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        List<Header> defaultHeaders;
        if ((headers != null) && (headers.size() > 0)) {
            defaultHeaders = new ArrayList();
            for (Object key : headers.keySet()) {
                defaultHeaders.add(new BasicHeader((String) key, (String) headers.get(key)));
                // In a POST the headers are set both as client defaults and directly on the
                // request.
                postRequest.addHeader((String)key, (String)headers.get(key));
            }
            httpClient.getParams().setParameter("http.default-headers", defaultHeaders);
        }
        HttpResponse response = httpClient.execute(postRequest);
        HttpEntity entity = response.getEntity();
        String responseData = EntityUtils.toString(entity, "UTF-8");
        httpClient.getConnectionManager().shutdown();
        Logger.log("httpManager", "response data:" + responseData);
        Logger.log(HttpExecutor.class.getSimpleName() + "  response data:" + responseData);
        return responseData;
    }

    /**
     * Performs a GET without following redirects and returns a JSON string with StatusCode,
     * Location and responseData, so the caller can inspect a redirect itself. For example, a 302
     * reply gives StatusCode 302, its Location header and an empty responseData.
     */
    private static String getViaUrlConnection(String url) throws IOException {
        int statusCode = 0;
        String responseData = "";
        String location = "";
        Logger.log("httpManager", "request url:" + url);
        if ((url != null)&&(!"".equals(url))) {
            URL connectionUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) connectionUrl.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // With redirects off, a 3xx reply stays visible as its status and Location instead of
            // being followed.
            conn.setInstanceFollowRedirects(false);
            try {
                conn.connect();
                statusCode = conn.getResponseCode();
                location = conn.getHeaderField("Location");
                // The body is read only on 200; any other status leaves responseData as the empty
                // string.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    InputStream inputStream = conn.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, len);
                        outStream.flush();
                    }
                    inputStream.close();
                    // Decoded with the platform default charset, unlike the UTF-8 used on the
                    // HttpClient paths.
                    responseData = outStream.toString();
                    outStream.close();
                }
            } finally {
                // Disconnects even when connect or read throws; the IOException still propagates
                // after this runs.
                conn.disconnect();
            }
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("StatusCode", statusCode);
                // A missing Location header gives null, and org.json then leaves the Location key
                // out of the object.
                jobj.put("Location", location);
                jobj.put("responseData", responseData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.log("httpManager", "response data:" + jobj.toString());
            Logger.log(HttpExecutor.class.getSimpleName() + "  response data:" + jobj.toString());
            return jobj.toString();
        }
        return null;
    }

    /**
     * Each call builds a separate client with a 15-second connect timeout, a 30-second socket
     * timeout, UTF-8 content charset and a fixed user agent.
     */
    private static HttpClient createClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
        httpClient.getParams().setParameter("http.connection.timeout", 15000);
        httpClient.getParams().setParameter("http.socket.timeout", 30000);
        httpClient.getParams().setParameter("http.useragent", "qjzhcloudwlanApp");
        return httpClient;
    }
}
