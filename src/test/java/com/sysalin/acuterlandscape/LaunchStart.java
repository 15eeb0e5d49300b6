/*
 * A runnable walkthrough rather than a check. It resolves this package's launcher intent and
 * builds whatever activity it names, then prints the privacy dialog's title, message and buttons.
 * It presses Allow through ApplicationActivityTest.press and prints the activity that follows.
 * There are no asserts, so it fails only by exception.
 */
package com.sysalin.acuterlandscape;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric stands in for Android and launches the app as the launcher does, then
 * presses Allow in the privacy dialog. Run it with: mvn -q test -Dtest=LaunchStart
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchStart
{
    @Test
    public void start() throws Exception
    {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // The class comes from the launcher entry rather than being named here; asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> gate = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the launch intent makes it the activity's getIntent(), as with a real launch.
        Activity activity = Robolectric.buildActivity(gate, launch).setup().get();
        System.out.println("Launched: " + activity.getClass().getName());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Title:   " + shadowOf(dialog).getTitle());
        System.out.println("Message: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        System.out.println("Buttons: [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                + "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");

        System.out.println("Pressing " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        ApplicationActivityTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // If Allow started nothing, getNextStartedActivity gives null and this line throws
        // NullPointerException.
        System.out.println("Went on to: " + shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
