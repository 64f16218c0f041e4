/*
 * Shares the phone's GPS positions. Each start command marks the service as starting and runs a
 * location settings check. If the check passes, GPS updates are requested; if not, the settings
 * screen is opened on the static activity, and MainActivity gets the answer. Every fix is stored
 * in location and passed to WEB.sendGPS with android_ID, and the first fix after a start sets
 * status 2 and refreshes MainActivity's button. onDestroy removes the updates and sets both
 * statuses back to 0.
 */
package com.melvario.gpsharebasic;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Obtains the phone's positions and sends each one to the server; MainActivity starts and stops
 * it and reads its statics.
 */
public class MainService extends Service implements LocationListener {

    /**
     * 0 stopped, 1 starting (checking settings, no position yet), 2 sharing.
     */
    public static int serviceStatus = 0;
    public static String android_ID;
    public static MainActivity activity;
    public static MainService service;
    /**
     * The latest position, read by SendGPS_Thread.
     */
    static Location location;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        service = this;
        serviceStatus = 1;

        LocationServices.getSettingsClient(this)
                .checkLocationSettings(new LocationSettingsRequest.Builder().build())
                .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(Task<LocationSettingsResponse> task) {
                        if (task.isSuccessful()) getLocation();
                        else try {
                            // Location is off: MainActivity.onActivityResult gets the answer.
                            ((ResolvableApiException) task.getException()).startResolutionForResult(activity, 1000);
                        } catch (IntentSender.SendIntentException e) {
                            Log.d("Error", e.toString());
                        }
                    }
                });

        // After killing the process the system does not recreate the service, so sharing resumes
        // only on a new start command.
        return START_NOT_STICKY;
    }

    /**
     * A minimum time and distance of 0 deliver every GPS fix. The lint check is silenced, so the
     * caller must already hold the location permission; without it the request throws a
     * SecurityException.
     */
    @SuppressLint("MissingPermission")
    public void getLocation() {
        ((LocationManager) getSystemService(LOCATION_SERVICE))
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Set before WEB.sendGPS because SendGPS_Thread reads the position from this static field,
        // not from a parameter.
        MainService.location = location;
        WEB.sendGPS(android_ID);

        // Only the first fix after a start changes the status and redraws the button; later fixes
        // skip the UI call.
        if (serviceStatus != 2) {
            serviceStatus = 2;
            MainActivity.btnInitialize();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);

        serviceStatus = 0;
        MainActivity.activityStatus = 0;
        MainActivity.btnInitialize();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
