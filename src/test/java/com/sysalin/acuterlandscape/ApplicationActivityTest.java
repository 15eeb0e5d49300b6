/*
 * Robolectric tests of the launch activity's privacy gate. With no Settings.txt in the files
 * directory, launch shows a Privacy Policy dialog: Allow starts QtActivity and finishes the gate,
 * and Deny finishes it without starting anything. With the file present, no dialog appears and the
 * gate goes straight to QtActivity. Each test launches through launch(), and press is shared with
 * LaunchStart.
 */
package com.sysalin.acuterlandscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApplicationActivityTest
{
    /**
     * setup() drives create, start, postCreate, resume and visible, so a dialog shown during
     * startup is already showing when the test reads it.
     */
    private static ActivityController<ApplicationActivity> launch()
    {
        return Robolectric.buildActivity(ApplicationActivity.class).setup();
    }

    /** Presses a dialog button; the dialog hands the click to the main looper. */
    static void press(AlertDialog dialog, int which)
    {
        dialog.getButton(which).performClick();
        // Idling runs the queued click handler; without it the assertions would see no started
        // activity and no finish yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstRunShowsPrivacyDialogAndAllowHandsOnToQt()
    {
        ActivityController<ApplicationActivity> controller = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Privacy Policy", shadowOf(dialog).getTitle().toString());
        // Only checks that the message is non-empty, so the policy wording can change without
        // breaking the test.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().length() > 0);
        assertEquals("Allow", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Deny", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // getNextStartedActivity removes the intent it returns, so a second call would give null.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(QtActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void denyFinishesWithoutStartingAnything()
    {
        ActivityController<ApplicationActivity> controller = launch();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);

        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withSettingsFileGoesStraightToQt() throws Exception
    {
        // The file has to exist before launch(), since the check happens while setup() runs;
        // asserting true also fails if the file was already there.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Settings.txt").createNewFile());
        ActivityController<ApplicationActivity> controller = launch();

        // Null means no dialog was shown at any point in this test.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(QtActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }
}
