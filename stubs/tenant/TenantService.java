/*
 * Stand-in for the tenant sign-in service that the QJLink SDK talks to at ApiConfig.baseUrl.
 * It is not that service: it serves the SDK's four /tenant/* calls on 127.0.0.1 with the JDK's HTTP
 * server, makes each captcha and SMS code per request and keeps them per mobile while it runs.
 * No image is drawn and no SMS is sent: the captcha's text stands for its image, and both are printed.
 * Start: java stubs/tenant/TenantService.java 8080
 */
package tenant;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TenantService {
    private static final Pattern FIELD =
            Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** The device details that arrived, each with the client id it came with. */
    public final BlockingQueue<Map<String, String>> devices = new LinkedBlockingQueue<>();

    public TenantService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tenant/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TenantService service = new TenantService(Integer.parseInt(args[0]));
        System.out.println("tenant service stand-in on http://127.0.0.1:" + service.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The last SMS code "sent" to this mobile. */
    public String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> body = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String clientId = exchange.getRequestHeaders().getFirst("7GAPI-CLIENT-ID");
        String mobile = body.getOrDefault("mobile", "");
        String path = exchange.getRequestURI().getPath();
        String answer;
        if (clientId == null || clientId.isEmpty()) {
            answer = error(401, "no client id");
        } else if (path.equals("/tenant/verify/captcha")) {
            if (mobile.isEmpty()) {
                answer = error(1001, "mobile is empty");
            } else {
                String captcha = randomText(CAPTCHA_CHARS, 4);
                captchas.put(mobile, captcha);
                System.out.println("captcha for " + mobile + ": " + captcha);
                answer = "{\"code\":0,\"captcha\":\"" + captcha + "\"}";
            }
        } else if (path.equals("/tenant/getVerifyCode")) {
            if (!body.getOrDefault("captcha", "").equals(captchas.get(mobile))) {
                answer = error(1002, "wrong captcha");
            } else {
                String code = randomText("0123456789", 6);
                smsCodes.put(mobile, code);
                System.out.println("SMS to " + mobile + ": " + code);
                answer = "{\"code\":0,\"msg\":\"sent\"}";
            }
        } else if (path.equals("/tenant/submitVerifyCode")) {
            boolean right = body.getOrDefault("verificationCode", "").equals(smsCodes.get(mobile));
            answer = right ? "{\"code\":0,\"msg\":\"signed in\"}" : error(1003, "wrong verification code");
        } else if (path.equals("/tenant/submitMobileInformation")) {
            body.put("clientId", clientId);
            devices.add(body);
            System.out.println("device of " + mobile + ": " + body);
            answer = "{\"code\":0}";
        } else {
            answer = error(404, "no such call");
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String error(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
    }

    private String randomText(String chars, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(random.nextInt(chars.length())));
        }
        return text.toString();
    }

    /** The fields of a flat JSON object, as the SDK sends them. */
    private static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher field = FIELD.matcher(json);
        while (field.find()) {
            fields.put(unescape(field.group(1)), field.group(2) != null ? unescape(field.group(2)) : field.group(3));
        }
        return fields;
    }

    private static String unescape(String text) {
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("btnfr".indexOf(c) >= 0) {
                    c = "\b\t\n\f\r".charAt("btnfr".indexOf(c));
                }
            }
            plain.append(c);
        }
        return plain.toString();
    }
}
