/*
 * Tests the USB permission receiver, with its native onPermitted routed to
 * ShadowAndroidUsbPermissionReceiver, which records each handle passed in. attach registers a
 * device with the shadow UsbManager, and deliver broadcasts and then idles. answerPermission fires
 * the receiver's own PendingIntent with the device and the grant flag. The tests check that only a
 * grant reaches onPermitted with the constructor's handle, and that denial or deinitialize calls
 * nothing. They also cover listing and opening attached devices.
 */
package com.sysalin.androidserialport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidUsbPermissionReceiver.class)
public class AndroidUsbPermissionReceiverTest
{
    /**
     * Any distinct value works; the tests only check that it comes back unchanged.
     */
    private static final long HANDLE = 0x5eed;
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = app.getSystemService(UsbManager.class);

    private UsbDevice attach(String name)
    {
        // The serial is derived from the name, so attaching two different paths gives two distinct
        // devices.
        UsbDevice device = new UsbDevice.Builder(name, 0x0403, 0x6001, 0, 0, 0, "maker", "serial adapter", "1.0",
                new UsbConfiguration[0], "sn-" + name, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // false registers the device without permission, so the receiver has to ask for it.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        return device;
    }

    private void deliver(Intent intent)
    {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system's part: it answers the permission request by sending the receiver's PendingIntent. */
    private void answerPermission(AndroidUsbPermissionReceiver receiver, UsbDevice device, boolean granted) throws Exception
    {
        // Reads the private field by name, so renaming _permissionIntent breaks this test with a
        // reflection error.
        PendingIntent permissionIntent = ReflectionHelpers.getField(receiver, "_permissionIntent");
        // send fills these extras into the pending intent's own intent, which then reaches the
        // receiver.
        permissionIntent.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantAfterAttachReachesNativeCode() throws Exception
    {
        AndroidUsbPermissionReceiver receiver = new AndroidUsbPermissionReceiver(HANDLE, app);
        UsbDevice device = attach("/dev/bus/usb/001/002");
        deliver(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Attaching alone must not reach onPermitted, because permission is only held once
        // answered.
        assertTrue(ShadowAndroidUsbPermissionReceiver.permitted.isEmpty());

        answerPermission(receiver, device, true);
        // List.of(HANDLE) autoboxes to Long, so it equals the recorded List<Long>.
        assertEquals(List.of(HANDLE), ShadowAndroidUsbPermissionReceiver.permitted);
    }

    @Test
    public void denialAndDeinitializedReceiverCallNothing() throws Exception
    {
        AndroidUsbPermissionReceiver receiver = new AndroidUsbPermissionReceiver(HANDLE, app);
        answerPermission(receiver, attach("/dev/bus/usb/001/002"), false);
        assertTrue(ShadowAndroidUsbPermissionReceiver.permitted.isEmpty());

        receiver.deinitialize();
        // The repeated call checks that deinitialize tolerates being called twice.
        receiver.deinitialize();
        // A granted permission broadcast aimed at this package after deinitialize must still call
        // nothing.
        deliver(new Intent(AndroidUsbPermissionReceiver.ACTION_USB_PERMISSION).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(ShadowAndroidUsbPermissionReceiver.permitted.isEmpty());
    }

    @Test
    public void listsAndOpensAttachedDevices()
    {
        assertTrue(AndroidUsbPermissionReceiver.GetUsbDevices(app).isEmpty());
        UsbDevice first = attach("/dev/bus/usb/001/002");
        UsbDevice second = attach("/dev/bus/usb/001/003");

        List<UsbDevice> devices = AndroidUsbPermissionReceiver.GetUsbDevices(app);
        assertEquals(2, devices.size());
        assertTrue(devices.contains(first) && devices.contains(second));
        // Only non-null is checked; the connection's behaviour is not tested.
        assertNotNull(AndroidUsbPermissionReceiver.OpenDevice(app, first));
    }
}
