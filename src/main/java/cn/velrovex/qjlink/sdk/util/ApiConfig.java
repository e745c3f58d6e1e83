package cn.velrovex.qjlink.sdk.util;

public final class ApiConfig {
    public static String baseUrl = "http://api.sdk-service.example";
}
