/*
 * Gate for debug logging: messages reach Log.d only when debugEnabled is true, and nothing in this
 * class sets it.
 */
package cn.velrovex.qjlink.sdk.util;

import android.util.Log;

public final class Logger {
    private static boolean debugEnabled = false;

    public static void log(String msg){
        // The one-argument form uses the tag "Logger".
        log(Logger.class.getSimpleName(), msg);
    }
    public static void log(String tag,String msg){
        if (debugEnabled) Log.d(tag, msg);
    }
}
