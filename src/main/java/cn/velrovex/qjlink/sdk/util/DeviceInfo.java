/*
 * Reads device identifiers from TelephonyManager and the client id from the app's manifest
 * meta-data. IMEI and IMSI are cached in static fields after the first non-null read, and the IMSI
 * falls back to the IMEI. The TelephonyManager reads need the phone-state permission, and without
 * it Android throws SecurityException.
 */
package cn.velrovex.qjlink.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public final class DeviceInfo {
    /**
     * null means "not read yet", so a null result is fetched again on the next call instead of
     * being cached.
     */
    private static String cachedImsi = null;
    private static String cachedImei = null;

    public static String getImsi(Context context) {
        if (cachedImsi == null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            cachedImsi = telephonyManager.getSubscriberId();
            if (cachedImsi == null) {
                // With no subscriber id, for example with no SIM inserted, the IMSI slot holds the
                // IMEI, so the two uploaded fields can be equal.
                cachedImsi = getImei(context);
            }
        }
        return cachedImsi;
    }

    public static String getImei(Context context) {
        if (cachedImei == null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            cachedImei = telephonyManager.getDeviceId();
        }
        return cachedImei;
    }

    public static String getPhoneNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getLine1Number();
    }

    public static String getCarrier(Context context) {
        String carrier = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Reads the subscriber id again rather than using cachedImsi, so the IMEI fallback never
        // reaches this prefix check.
        String imsi = telephonyManager.getSubscriberId();
        // no SIM available
        if (imsi == null) {
            return carrier;
        }
        // Matches a fixed set of IMSI prefixes to fixed carrier labels; any other prefix returns
        // null.
        if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
            carrier = "中国移动";
        } else if (imsi.startsWith("46001")) {
            carrier = "中国联通";
        } else if (imsi.startsWith("46003")) {
            carrier = "中国电信";
        }
        return carrier;
    }

    public static String getClientId(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // With no meta-data block, metaData is null and this throws NullPointerException, which
        // getInstance does not catch; a missing key returns null.
        return applicationInfo.metaData.getString("QJClientId");
    }
}
