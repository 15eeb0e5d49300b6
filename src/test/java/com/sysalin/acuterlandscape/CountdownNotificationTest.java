/*
 * Drives the countdown notification service by hand. startCountdownNotification queues a "start"
 * service intent, and runNextServiceIntent builds the service and feeds that intent to
 * onStartCommand. Its "running" reply is then fed in the same way, and a worker waits the given
 * seconds and posts. The worker runs off the test thread, so await polls with a ten-second bound
 * and idles the main looper so that broadcasts get delivered. Also covers cancelling, the
 * receiver's action filter and the POST_NOTIFICATIONS request.
 */
package com.sysalin.acuterlandscape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CountdownNotificationTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /** Waits, within a bound, until done holds, idling the main looper so that broadcasts are delivered. */
    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // The condition is tested before any sleep, so a condition that already holds returns at
        // once. The loop then polls every 20 ms for up to 10000 ms and returns silently on
        // timeout, so callers must assert afterwards.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays Android's part: hands the next started service intent to the service. */
    private void runNextServiceIntent() throws InterruptedException
    {
        // A one-element array lets the lambda hand out the intent it found, since captured locals
        // must be effectively final.
        Intent[] next = new Intent[1];
        // getNextStartedService removes what it returns, so the lambda keeps that intent instead
        // of polling it again.
        await(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
        assertNotNull("no service intent", next[0]);
        // Robolectric does not run started services by itself; each call builds a fresh instance
        // with create() and passes startId 1.
        Robolectric.buildService(CountdownNotificationService.class, next[0]).create().get().onStartCommand(next[0], 0, 1);
    }

    private List<Notification> awaitNotifications(int count) throws InterruptedException
    {
        // Waits for at least count, so more may come back; callers assert the exact size.
        await(() -> shadowOf(manager).size() >= count);
        return shadowOf(manager).getAllNotifications();
    }

    private void startAndRun(int seconds, String title) throws InterruptedException
    {
        CountdownNotificationService.startCountdownNotification(app, seconds, title, title + " text");
        runNextServiceIntent(); // "start", which broadcasts "running" back
        runNextServiceIntent(); // "running", which waits and posts
    }

    @Test
    public void countdownPostsNotificationOnSoundChannel() throws Exception
    {
        startAndRun(1, "Tea");

        List<Notification> posted = awaitNotifications(1);
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Tea", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tea text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        NotificationChannel channel = manager.getNotificationChannel(notification.getChannelId());
        // The channel's sound must be the raw resource named notify in this package.
        assertEquals("android.resource://com.sysalin.acuterlandscape/raw/notify", channel.getSound().toString());
    }

    /** Starts a long countdown and returns once its worker is waiting. */
    private void startRunningCountdown() throws InterruptedException
    {
        startAndRun(60, "First");
        // The first log entry under the service's tag is the signal that the worker has started;
        // returning earlier would race it.
        await(() -> !ShadowLog.getLogsForTag("CountdownNotificationService").isEmpty());
    }

    @Test
    public void cancellingStopsRunningCountdown() throws Exception
    {
        // A second start cancels the first, so only the second posts.
        startRunningCountdown();
        startAndRun(1, "Second");
        List<Notification> posted = awaitNotifications(1);
        assertEquals(1, posted.size());
        assertEquals("Second", posted.get(0).extras.getString(Notification.EXTRA_TITLE));

        // cancel() returns once the countdown has stopped, having posted nothing.
        ShadowLog.clear();
        startRunningCountdown();
        CountdownNotificationService.cancel();
        // Still one: the earlier "Second" notification. The cancelled 60-second countdown added
        // none.
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void receiverIgnoresOtherActions()
    {
        // The intent carries a countdown extra, so the rejection rests on the action alone; the
        // call is synchronous and needs no looper idle.
        new CountdownNotificationBroadcastReceiver().onReceive(app, new Intent("other").putExtra("countdown", 1));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void showPermissionAsksOnlyWhenNotGranted()
    {
        Activity activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        CountdownNotificationService.showPermission(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A fresh activity is used because the first one's last request would still be recorded;
        // null means showPermission asked nothing.
        Activity granted = Robolectric.buildActivity(QtActivity.class).setup().get();
        CountdownNotificationService.showPermission(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}
