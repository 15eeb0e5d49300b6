// Stand-in for the Qt program's native serial-port code, which implements onPermitted and can't be
// had here: Robolectric routes the native method to this shadow, which records the handles it gets.
package com.sysalin.androidserialport;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(AndroidUsbPermissionReceiver.class)
public class ShadowAndroidUsbPermissionReceiver extends ShadowBroadcastReceiver
{
    static final List<Long> permitted = new ArrayList<>();

    @Implementation
    protected void onPermitted(long nativeContext)
    {
        permitted.add(nativeContext);
    }

    @Resetter
    public static void reset()
    {
        permitted.clear();
    }
}
