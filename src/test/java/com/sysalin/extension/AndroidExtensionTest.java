/*
 * Tests static helpers of AndroidExtension against a QtActivity built by Robolectric. They cover
 * which location permissions count as granted at each API level and the Bluetooth permission check
 * and request. They also cover opening location settings only when GPS is off, vibrating only when
 * a vibrator exists, and clearing user data. grantOnly resets the five relevant permissions before
 * granting, so each check sees exactly the listed set. The API level is forced by writing
 * Build.VERSION.SDK_INT through reflection.
 */
package com.sysalin.extension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidExtensionTest
{
    private final Activity activity = Robolectric.buildActivity(QtActivity.class).setup().get();

    private void grantOnly(String... permissions)
    {
        // Denying all five first keeps grants from earlier calls in the same test from masking a
        // missing one; calling with no arguments leaves all five denied.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Robolectric restores Build.VERSION after each test. */
    private boolean gpsPermissionAt(int sdk, String... granted)
    {
        // The helper branches on Build.VERSION.SDK_INT, so overwriting the field selects the rule
        // being tested.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        grantOnly(granted);
        return AndroidExtension.IS_GPS_PERMISSION(activity);
    }

    @Test
    public void gpsPermissionRuleByApiLevel()
    {
        String fine = Manifest.permission.ACCESS_FINE_LOCATION, coarse = Manifest.permission.ACCESS_COARSE_LOCATION,
                background = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        // 31 and up: fine and coarse
        assertTrue(gpsPermissionAt(35, fine, coarse));
        // At 35, coarse plus background without fine fails, so fine is required.
        assertFalse(gpsPermissionAt(35, coarse, background));
        // 29 and 30: coarse
        assertTrue(gpsPermissionAt(30, coarse));
        // At 29, fine plus background without coarse fails, while at 30 coarse alone passes.
        assertFalse(gpsPermissionAt(29, fine, background));
        // below: fine and coarse
        assertTrue(gpsPermissionAt(28, fine, coarse));
        // At 28, coarse alone fails, so fine is needed as well.
        assertFalse(gpsPermissionAt(28, coarse));
    }

    @Test
    public void bluetoothPermissionRule()
    {
        grantOnly(Manifest.permission.BLUETOOTH_SCAN);
        assertTrue(AndroidExtension.IS_BLUETOOTH_PERMISSION(activity));
        grantOnly(Manifest.permission.BLUETOOTH_CONNECT);
        // Either Bluetooth permission alone is enough.
        assertTrue(AndroidExtension.IS_BLUETOOTH_PERMISSION(activity));

        grantOnly();
        assertFalse(AndroidExtension.IS_BLUETOOTH_PERMISSION(activity));
        // With neither granted, the request asks for SCAN and CONNECT together under the class's
        // request code.
        AndroidExtension.BLUETOOTH_OPEN_PERMISSION(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AndroidExtension.PERMISSION_REQUEST_BLUETOOTH, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT },
                request.requestedPermissions);

        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Hinova");
        // All permissions are still denied here, so the true result comes from the BRAND value
        // alone.
        assertTrue(AndroidExtension.IS_BLUETOOTH_PERMISSION(activity));
    }

    @Test
    public void gpsTurnOnOpensLocationSettingsOnlyWhenGpsIsOff()
    {
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(AndroidExtension.IS_GPS_OPEN(activity));
        // With GPS on, GPS_TURN_ON starts nothing.
        AndroidExtension.GPS_TURN_ON(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(AndroidExtension.IS_GPS_OPEN(activity));
        AndroidExtension.GPS_TURN_ON(activity);
        // With GPS off, it starts an activity with the location source settings action.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void vibratesWithDurationAndAmplitudeOnlyWithVibrator()
    {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        shadowOf(vibrator).setHasVibrator(false);
        // Without a vibrator the call does nothing rather than throwing.
        AndroidExtension.TRIGGER_VIBRATE(activity, 300, 128);
        assertFalse(shadowOf(vibrator).isVibrating());

        shadowOf(vibrator).setHasVibrator(true);
        AndroidExtension.TRIGGER_VIBRATE(activity, 300, 128);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        List<Object> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        // Amplitude 128 on the 1–255 scale becomes a fraction, 128/255 ≈ 0.502, checked within
        // 0.01; the segments come from a private static field of ShadowVibrator.
        assertEquals(128 / 255f, ((StepSegment) segments.get(0)).getAmplitude(), 0.01f);
    }

    @Test
    public void clearsApplicationUserData()
    {
        assertTrue(AndroidExtension.CLEAR_APPLICATION_USER_DATA(activity));
        // Both the true return value and the shadow ActivityManager's cleared flag are checked.
        assertTrue(shadowOf(activity.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
    }
}
