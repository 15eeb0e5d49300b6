/*
 * Acts as a launch gate: on a first run it asks the user to accept a privacy policy before handing
 * off to QtActivity, and otherwise hands off at once. A first run means Settings.txt is absent
 * from the app's internal files directory, and nothing here creates that file.
 */
package com.sysalin.acuterlandscape;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import org.qtproject.qt5.android.bindings.QtActivity;

public class ApplicationActivity extends Activity
{
    private void showPrivacyPolicyDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back or an outside tap cannot dismiss it; the user must allow, which
        // starts the Qt activity, or deny, which closes this one.
        builder.setTitle(R.string.app_privacy_policy_title)
                .setMessage(R.string.app_privacy_policy_message)
                .setCancelable(false)
                .setPositiveButton(R.string.app_privacy_policy_allow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        goToQtActivity();
                    }
                })
                .setNegativeButton(R.string.app_privacy_policy_deny, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        exit();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void goToQtActivity()
    {
        Intent intent = new Intent(ApplicationActivity.this, QtActivity.class);
        startActivity(intent);
        // Finishing removes this activity from the back stack, so back from the Qt screen does not
        // return here.
        finish();
    }

    private void exit()
    {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            boolean FirstRun = !new File(getApplicationContext().getFilesDir() + "/Settings.txt").exists();

            if (FirstRun)
                showPrivacyPolicyDialog();
            else
                goToQtActivity();
        }
        catch (Exception e)
        {
            // If the file check throws, the dialog is skipped as if this were not a first run.
            goToQtActivity();
        }
    }
}
