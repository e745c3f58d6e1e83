/*
 * Holds the API root that SdkApi joins with its paths when SdkApi loads; changes made after that
 * have no effect.
 */
package cn.velrovex.qjlink.sdk.util;

public final class ApiConfig {
    public static String baseUrl = "https://api.sdk-service.example";
}
