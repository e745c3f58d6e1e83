package cn.velrovex.qjlink.sdk.util;

public final class Logger {
    private static boolean debugEnabled = false;

    public static void log(String msg){
    }
    public static void log(String tag,String msg){
    }
}
