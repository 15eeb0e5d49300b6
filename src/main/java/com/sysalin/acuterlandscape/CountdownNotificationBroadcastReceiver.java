/*
 * Relays countdown broadcasts into CountdownNotificationService by starting it with the same
 * action and the same countdown, title and notify extras. The service and this receiver pass a
 * countdown back and forth in two hops: start, then running.
 */
package com.sysalin.acuterlandscape;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CountdownNotificationBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Other actions are ignored; a missing countdown extra becomes 0 and missing strings
        // arrive as null.
        if ("start_count_down_notification".equals(intent.getAction()))
            notifyStarShow(context, intent.getIntExtra("countdown", 0), intent.getStringExtra("title"), intent.getStringExtra("notify"));
        else if ("running_count_down_notification".equals(intent.getAction()))
            showNotify(context, intent.getIntExtra("countdown", 0), intent.getStringExtra("title"), intent.getStringExtra("notify"));
    }

    private void notifyStarShow(Context context, int countdown, String title, String notify)
    {
        Intent serviceIntent = new Intent(context, CountdownNotificationService.class);
        serviceIntent.setAction("start_count_down_notification");
        serviceIntent.putExtra("countdown", countdown);
        serviceIntent.putExtra("title", title);
        serviceIntent.putExtra("notify", notify);

        // The two helpers differ only in the action string, which tells the service whether to
        // bounce back or run the wait.
        context.startService(serviceIntent);
    }

    private void showNotify(Context context, int countdown, String title, String notify)
    {
        Intent serviceIntent = new Intent(context, CountdownNotificationService.class);
        serviceIntent.setAction("running_count_down_notification");
        serviceIntent.putExtra("countdown", countdown);
        serviceIntent.putExtra("title", title);
        serviceIntent.putExtra("notify", notify);

        context.startService(serviceIntent);
    }
}
