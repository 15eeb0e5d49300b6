/*
 * Posts one notification after a delay. startCountdownNotification stops any countdown in
 * progress, then broadcasts to the receiver, which starts this service with the start action; the
 * service bounces a running action back through the receiver, and that second start runs the wait.
 * IntentService handles intents one at a time on one worker thread, so a wait holds up later
 * intents until it ends. The static running and cancel flags are shared between that worker and
 * callers of cancel().
 */
package com.sysalin.acuterlandscape;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class CountdownNotificationService extends IntentService
{
    private final String CHANNEL_ID = "com.sysalin.acuterlandscape.countdown.notification.service";
    /**
     * Request code that the activity's onRequestPermissionsResult receives after the notification
     * permission prompt.
     */
    private static final int NOTIFICATION_PERMISSION = 1001;
        /**
         * running is true only while a wait is in progress on the worker; cancel asks that wait to
         * end early. Volatile so a thread in cancel() sees the worker's writes.
         */
        private static volatile boolean running, cancel;
        /**
         * Incremented before each post, so each notification gets a new id (1, 2, 3, …) and
         * earlier ones are not replaced; it restarts at 0 with the process.
         */
        private static int NOTIFICATION_ID = 0;

        public CountdownNotificationService()
        {
            super("CountdownNotificationService");
        }

        public static void showPermission(Activity activity)
        {
            if (activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
            {
                activity.requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, NOTIFICATION_PERMISSION);
            }

        }

        public static void startCountdownNotification(Context context, int countdown, String title, String notify)
        {
            // Waits for a countdown in progress to end without notifying before the new one is
            // queued.
            cancel();

            // Ändere den Action Intent, um den BroadcastReceiver anzusprechen
            Intent alarmIntent = new Intent(context, CountdownNotificationBroadcastReceiver.class);
            alarmIntent.setAction("start_count_down_notification");
            alarmIntent.putExtra("countdown", countdown);
            alarmIntent.putExtra("title", title);
            alarmIntent.putExtra("notify", notify);

            context.sendBroadcast(alarmIntent);
        }

        public static void cancel()
        {
            // Returns at once when nothing runs; otherwise blocks the caller, polling once a
            // second, until the worker leaves its loop, up to about a second after cancel is set.
            if(running)
        {
           cancel = true;

           while(running) try { Thread.sleep(1000); } catch(Exception ex) {  }
        }
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent)
        {
            int countdown = intent.getIntExtra("countdown", 0);
            String title = intent.getStringExtra("title");
            String notify = intent.getStringExtra("notify");

            if("start_count_down_notification".equals(intent.getAction()))
            {
               notifyStarShow(countdown, title, notify);
            }
            else if("running_count_down_notification".equals(intent.getAction()))
            {
               // Example: countdown 5 gives endTime now + 5000 ms; each pass sleeps about 1000 ms,
               // so the loop runs about five times before posting.
               long endTime = System.currentTimeMillis() + countdown * 1000;
                // A cancel() that saw the previous countdown just as it ended must not stop this one.
                cancel = false;
                running = true;

                while(System.currentTimeMillis() < endTime)
                {
                    try
                    {
                        Log.d("CountdownNotificationService", "RUNNING");
                        // cancel is checked before each sleep, so it takes effect within about one
                        // second.
                        if(!cancel) Thread.sleep(1000);
                        else break;
                    }
                    catch (Exception e)
                    {

                    }
                }

                if (!cancel)
                {
                    showNotify(title, notify);
                }

                // Clearing running releases a caller blocked in cancel(); resetting cancel lets
                // the next countdown start uncancelled.
                running = false;
                cancel = false;
            }
        }

        private void notifyStarShow(int countdown, String title, String notify)
        {
            // Ändere den Action Intent, um den BroadcastReceiver anzusprechen
            Intent alarmIntent = new Intent(this, CountdownNotificationBroadcastReceiver.class);
            alarmIntent.setAction("running_count_down_notification");
            alarmIntent.putExtra("countdown", countdown);
            alarmIntent.putExtra("title", title);
            alarmIntent.putExtra("notify", notify);

            sendBroadcast(alarmIntent);
        }

        private void createNotificationChannel()
        {
            // Channels exist only from API 26; below that the sound set on the builder applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "CountdownNotificationServiceChannel", NotificationManager.IMPORTANCE_DEFAULT);

                channel.setDescription("Channel for CountdownNotificationService notifications");
                // The sound is the app's raw resource named notify, addressed through the
                // application id.
                channel.setSound(Uri.parse("android.resource://" + BuildConfig.APPLICATION_ID + "/raw/notify"), audioAttributes);

                NotificationManager notificationService = getSystemService(NotificationManager.class);
                notificationService.createNotificationChannel(channel);
            }
        }

        private void showNotify(String title, String notify)
        {
            createNotificationChannel();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(title)
                    .setContentText(notify)
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                    .setSound(Uri.parse("android.resource://" + BuildConfig.APPLICATION_ID + "/raw/notify"));

            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
            managerCompat.notify(++NOTIFICATION_ID, builder.build());
        }
    }
