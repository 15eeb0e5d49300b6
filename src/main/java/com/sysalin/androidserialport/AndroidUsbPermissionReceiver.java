/*
 * Bridges USB permission events to native code. The constructor registers this receiver for
 * device-attached and for the package's own permission-result action, and keeps a native handle
 * that is passed back through onPermitted when permission is reported granted. When a device is
 * attached without permission, it asks UsbManager using a shared PendingIntent, whose result
 * arrives here as the permission action. deinitialize unregisters; the static helpers use no
 * instance state.
 */
package com.sysalin.androidserialport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AndroidUsbPermissionReceiver extends BroadcastReceiver
{
    /**
     * Opaque value from the native side, only handed back to onPermitted.
     */
    private final long _nativeContext;

    public AndroidUsbPermissionReceiver(long nativeContext, Context context)
    {
        _nativeContext = nativeContext;
        IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(ACTION_USB_PERMISSION);
        // Registered as not exported, so only this app and the system can deliver to it.
        ContextCompat.registerReceiver(context, this, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        _context = context;
        _usbManager = (UsbManager) _context.getSystemService(Context.USB_SERVICE);
        // One PendingIntent with request code 0 is reused for every permission request. Mutable, so
        // that the system can fill in EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
        _permissionIntent = PendingIntent.getBroadcast(_context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(_context.getPackageName()), PendingIntent.FLAG_MUTABLE);
    }

    private native void onPermitted(long nativeContext);

    public static final String ACTION_USB_PERMISSION = "com.sysalin.androidserialport.USB_PERMISSION";

    private UsbManager _usbManager;
    private Context _context;
    private PendingIntent _permissionIntent;

    public void deinitialize()
    {
        // Nulling the context makes a second call a no-op instead of unregistering an already
        // removed receiver, which would throw.
        if (_context != null)
        {
            _context.unregisterReceiver(this);
            _context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (ACTION_USB_PERMISSION.equals(action))
        {
            // A missing extra counts as denied, and a denial is dropped without telling native
            // code.
            boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            Log.d("BroadcastReceiver", "permission granted = " + permission);

            if (permission)
            {
                onPermitted(_nativeContext);
            }
        }
        else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
        {
            boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            Log.d("BroadcastReceiver", "permission granted = " + permission);

            if (permission)
            {
                onPermitted(_nativeContext);
            }
            else
            {
                // Reached when the attach intent carries no granted flag; if permission is already
                // held nothing is requested and onPermitted is not called on this path.
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (!_usbManager.hasPermission(usbDevice))
                {
                    _usbManager.requestPermission(usbDevice, _permissionIntent);
                }
            }
        }
    }

    public static List<UsbDevice> GetUsbDevices(Context context)
    {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList != null)
        {
            Log.d("GetUsbDevices", "Get Usb Devices Count:" + deviceList.size());
            // Copies the values into a new list, so callers may change it; its order follows the
            // map's iteration.
            return new ArrayList<>(deviceList.values());
        }
        else
        {
            return new ArrayList<>();
        }
    }

    public static UsbDeviceConnection OpenDevice(Context context, UsbDevice device)
    {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // May return null when the device cannot be opened.
        return usbManager.openDevice(device);
    }
}
