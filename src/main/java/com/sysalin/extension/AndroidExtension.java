/*
 * Static helpers the app calls with its current Activity for clearing app data, checking and
 * turning on GPS, checking and requesting Bluetooth permissions, and vibration. Checks and
 * requests are paired: the IS_ methods report state, and the request methods prompt only when the
 * matching check fails, with results delivered to the activity under the request codes declared
 * here. GPS_TURN_ON relies on Play services when present and otherwise falls back to the system
 * location settings screen.
 */
package com.sysalin.extension;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class AndroidExtension
{
    /**
     * Request code the activity's onRequestPermissionsResult receives after the Bluetooth prompt.
     */
    public static final int PERMISSION_REQUEST_BLUETOOTH = 1;
    /**
     * Request code delivered to the activity's onActivityResult when the location settings dialog
     * closes.
     */
    public static final int CHECK_LOCATION_SETTING = 0x1000;
    /**
     * Both intervals are milliseconds: 15 s desired, 10 s fastest.
     */
    private static final int LOCATION_UPDATE_INTERVAL = 15000;
    private static final int LOCATION_UPDATE_FASTEST_INTERVAL = 10000;

    public static boolean CLEAR_APPLICATION_USER_DATA(Activity activity)
    {
        ActivityManager am = (ActivityManager) activity.getSystemService(activity.ACTIVITY_SERVICE);
        // Returns what ActivityManager reports; on success the system wipes the app's data and
        // stops its process.
        return am.clearApplicationUserData();
    }

    public static boolean IS_GPS_PERMISSION(Activity activity)
    {
        int checkAccessFineLocation = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int checkAccessCoarseLocation = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            boolean isBackgroundLocationGranted = activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                   &&
                    checkAccessCoarseLocation == PackageManager.PERMISSION_GRANTED;

            boolean isLocationGranted = checkAccessFineLocation == PackageManager.PERMISSION_GRANTED && checkAccessCoarseLocation == PackageManager.PERMISSION_GRANTED;

            // The second clause is implied by the first, since isLocationGranted already needs
            // coarse, so on API 31 and above the result is true exactly when fine and coarse are
            // both granted.
            return isLocationGranted == true &&
                            (isBackgroundLocationGranted == true || checkAccessCoarseLocation == PackageManager.PERMISSION_GRANTED);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            boolean isBackgroundLocationGranted = activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                    &&
                    checkAccessCoarseLocation == PackageManager.PERMISSION_GRANTED;

            // On API 29–30 the result is true whenever coarse is granted; background counts only
            // together with coarse, and fine is not consulted.
            return isBackgroundLocationGranted == true || checkAccessCoarseLocation == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            // Below API 29 both fine and coarse must be granted.
            if (checkAccessFineLocation == PackageManager.PERMISSION_GRANTED && checkAccessCoarseLocation == PackageManager.PERMISSION_GRANTED)
            {
                Log.e("PERMISSION", "Location permission is granted");

                return true;
            }
            else
            {
                Log.e("PERMISSION", "Location permission is not granted");

                return false;
            }
        }
    }

    public static boolean IS_GPS_OPEN(Activity activity)
    {
        LocationManager manager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);

        // Only the GPS provider counts; network location being on does not.
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void GPS_TURN_ON(final Activity activity)
    {
        boolean gpsIsOpen = IS_GPS_OPEN(activity);
        if (!gpsIsOpen)
        {
            GoogleApiAvailability apiAvailable = GoogleApiAvailability.getInstance();
            if (apiAvailable.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS)
            {
                SettingsClient settings = LocationServices.getSettingsClient(activity);
                // High accuracy makes the settings check ask for GPS, not only network location.
                LocationRequest request = LocationRequest.create();
                if(request != null)
                {
                    request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    request.setInterval(LOCATION_UPDATE_INTERVAL);
                    request.setFastestInterval(LOCATION_UPDATE_FASTEST_INTERVAL);
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                    builder.addLocationRequest(request);
                    LocationSettingsRequest locationSettingRequest = builder.build();
                    Task<LocationSettingsResponse> task = settings.checkLocationSettings(locationSettingRequest);
                    // Listeners are tied to the activity and removed when it stops; success needs
                    // no action since settings already satisfy the request.
                    task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse response)
                        {

                        }
                    });
                    task.addOnFailureListener(activity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {
                            switch (((ApiException) e).getStatusCode())
                            {
                                // Only RESOLUTION_REQUIRED is handled, by showing the system
                                // dialog to enable location, whose outcome returns under
                                // CHECK_LOCATION_SETTING; other codes and a failure to send the
                                // dialog are ignored.
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    ResolvableApiException resolvable = (ResolvableApiException) e;
                                    try {
                                        resolvable.startResolutionForResult(activity, CHECK_LOCATION_SETTING);
                                    } catch (IntentSender.SendIntentException sendException) {
                                    }
                                    break;
                            }
                        }
                    });
                }
            }
            else
            {
                // Without Play services, opens the location settings screen and leaves the user to
                // turn GPS on; nothing is reported back.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(intent);
            }
        }
    }

    public static boolean IS_BLUETOOTH_PERMISSION(Activity activity)
    {
        /* Devices of the brand "Hinova" are treated as permitted */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Build.BRAND.toString().equals("Hinova"))
        {
            // Either permission alone counts as permitted, so the request below prompts only when
            // both are missing.
            return activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            // Below API 31 these runtime permissions do not exist, so true is returned.
            return true;
        }
    }

    public static void BLUETOOTH_OPEN_PERMISSION(Activity activity)
    {
        if(!IS_BLUETOOTH_PERMISSION(activity))
        {
            // Both permissions are requested together under PERMISSION_REQUEST_BLUETOOTH.
            activity.requestPermissions(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},PERMISSION_REQUEST_BLUETOOTH);
        }
    }

    /**
     * duration is in milliseconds. From API 26, amplitude is 1–255 or
     * VibrationEffect.DEFAULT_AMPLITUDE; 0, values outside that range, or a non-positive duration
     * throw. Below API 26 the amplitude is ignored.
     */
    public static void TRIGGER_VIBRATE(Activity activity, long duration, int amplitude)
    {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Does nothing on devices without a vibrator.
        if(vibrator != null && vibrator.hasVibrator())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                VibrationEffect vibrationEffect = VibrationEffect.createOneShot(duration, amplitude);

                vibrator.vibrate(vibrationEffect);
            }
            else
            {
                vibrator.vibrate(duration);
            }
        }
    }
}
