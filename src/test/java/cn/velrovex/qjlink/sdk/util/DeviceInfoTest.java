/*
 * Checks DeviceInfo's carrier and IMSI lookups by setting subscriber and device ids on
 * Robolectric's shadow TelephonyManager. setUp grants READ_PHONE_STATE and clears DeviceInfo's
 * cached ids, so the values each test sets are the ones read. SignInTest calls forgetCachedIds for
 * the same reason.
 */
package cn.velrovex.qjlink.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private Application context;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        telephony = shadowOf(context.getSystemService(TelephonyManager.class));
        forgetCachedIds();
    }

    /** DeviceInfo keeps the IMEI and IMSI it read for the whole run; each test reads them anew. */
    public static void forgetCachedIds() throws ReflectiveOperationException {
        // Both static fields are reset to null by reflection. A rename in DeviceInfo makes
        // getDeclaredField throw NoSuchFieldException here.
        for (String name : new String[] {"cachedImsi", "cachedImei"}) {
            Field field = DeviceInfo.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void carrierFollowsTheImsiPrefix() {
        // Subscriber ids starting 46000, 46002 and 46007 expect one carrier name, 46001 a second
        // and 46003 a third. A 310260 prefix expects null.
        String[][] carriers = {
            {"460001234567890", "中国移动"}, {"460021234567890", "中国移动"}, {"460071234567890", "中国移动"},
            {"460011234567890", "中国联通"}, {"460031234567890", "中国电信"}, {"310260123456789", null},
        };
        for (String[] carrier : carriers) {
            telephony.setSubscriberId(carrier[0]);
            // The IMSI is the failure message, so a wrong mapping shows which prefix broke.
            assertEquals(carrier[0], carrier[1], DeviceInfo.getCarrier(context));
        }
        telephony.setSubscriberId(null);
        assertNull("no SIM", DeviceInfo.getCarrier(context));
    }

    @Test
    public void imsiFallsBackToTheImei() {
        // With no subscriber id, getImsi is expected to return the device id set next.
        telephony.setSubscriberId(null);
        telephony.setDeviceId("860000000000001");
        assertEquals("860000000000001", DeviceInfo.getImsi(context));
    }
}
