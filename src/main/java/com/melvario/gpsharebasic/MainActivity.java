/*
 * Main screen for viewing or sharing the map link, starting or stopping MainService, and opening
 * the config screen. State shared across screens sits in static fields: the device ID, the link
 * token, and activityStatus, which is saved to preferences in onPause and restored in onResume.
 * Each button action runs on a worker thread that first calls varInitialize, which asks the server
 * through WEB.getURL when the ID or token is missing. Starting goes through these steps: mark the
 * button as starting, fetch the ID and token, check the location permission, then startMainService
 * hands the ID and this activity to MainService before starting it.
 */
package com.melvario.gpsharebasic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.location.LocationSettingsStates;

public class MainActivity extends AppCompatActivity {

    public static String android_ID;
    public static String url;
    /**
     * 0 shows the green start button, and any other value shows the orange starting one unless
     * serviceStatus is 2.
     */
    public static int activityStatus = 0;
    /**
     * Set in onResume; the anonymous threads and runnables use it for Intents, toasts and
     * stopService.
     */
    private AppCompatActivity activity;

    /**
     * Static so the static btnInitialize can reach them, and reassigned on every onCreate.
     */
    private static Button btn_viewMap;
    private static Button btn_shareMap;
    private static Button btn_start;
    private static ProgressBar prgsBar_viewMap;
    private static ProgressBar prgsBar_shareMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btn_viewMap = (Button)findViewById(R.id.btn_viewMap);
        btn_shareMap = (Button)findViewById(R.id.btn_shareMap);
        btn_start = (Button)findViewById(R.id.btn_start);
        prgsBar_viewMap = (ProgressBar)findViewById(R.id.prgsBar_viewMap);
        prgsBar_shareMap = (ProgressBar)findViewById(R.id.prgsBar_shareMap);
    }

    @Override
    public void onResume() {
        super.onResume();

        activity = this;

        // Clears any spinner left showing from a fetch that was interrupted by leaving the screen.
        btn_viewMap.setVisibility(View.VISIBLE);
        btn_shareMap.setVisibility(View.VISIBLE);

        prgsBar_viewMap.setVisibility(View.GONE);
        prgsBar_shareMap.setVisibility(View.GONE);

        SharedPreferences datos = PreferenceManager.getDefaultSharedPreferences(this);
        activityStatus = datos.getInt("activityStatus",0);

        btnInitialize();
    }

    @Override
    public void onPause(){
        super.onPause();

        SharedPreferences datos = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor miEditor = datos.edit();
        miEditor.putInt("activityStatus", activityStatus);
        miEditor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Config opens only after varInitialize(4) succeeds, on a worker thread because it may
        // block on the network; code 4 shows no spinner.
        if (id == R.id.menu_Cofig) {
            new Thread() {
                public void run() {

                    if(varInitialize(4) == true){
                        Intent i = new Intent(activity, ConfigActivity.class);
                        i.putExtra("androidID",android_ID);
                        i.putExtra("url",url);
                        startActivity(i);
                    }
                }
            }.start();
        }

        return super.onOptionsItemSelected(item);
    }


    public void viewMap(View view){

        new Thread(){
            public void run(){

                if(varInitialize(1)==true) {
                    Uri uri = Uri.parse("http://locmap.example/url/" + url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        }.start();
    }

    /**
     * Code 2 shows the share spinner, and the chooser is built with no title.
     */
    public void shareMap(View view){

        new Thread(){
            public void run(){

                if(varInitialize(2)==true) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "http://locmap.example/url/" + url);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, null));
                }
            }
        }.start();


    }

    /**
     * The button toggles between three cases: a service status of 1 or 2 stops the service, an
     * activityStatus of 1 cancels the start, and anything else begins one. Example: serviceStatus
     * 0 and activityStatus 0 turns the button orange, and if varInitialize(3) then succeeds, the
     * permission check runs.
     */
    public void start(View view){
        if(MainService.serviceStatus ==1 || MainService.serviceStatus ==2) { //  START THREAD AND STOP MAIN SERVICE
            new Thread() {
                public void run() {
                    stopService(new Intent(activity, MainService.class));
                }
            }.start();

        } else if(activityStatus == 1) { // STOP ACTIVITY STATUS
            activityStatus = 0;
            btnInitialize();

        } else { // CHANGE ACTIVITY STATUS AND STARTING THREAD
            new Thread() {
                public void run() {

                    if (Looper.myLooper() == null) Looper.prepare();

                    // The starting state is shown before the network wait so the button changes at
                    // once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activityStatus = 1;
                            btnInitialize();
                        }
                    });

                    // On failure the status goes back to 0 and the button back to green.
                    if(varInitialize(3)==true) checkPermissions();
                    else runOnUiThread(new Runnable() {
                        public void run() {
                            activityStatus = 0;
                            btnInitialize();
                        }
                    });
                }
            }.start();
        }

    }

    /**
     * Before Android M, permissions are granted at install, so the service starts straight away;
     * otherwise request code 1 is answered in onRequestPermissionsResult.
     */
    private void checkPermissions(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startMainService();

        } else if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);

        } else {
            startMainService();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // Only the first result is checked, since exactly one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startMainService();
                else {
                    // On denial only the saved value is reset to 0, and onResume reads
                    // activityStatus from there; the field itself is left unchanged.
                    SharedPreferences datos = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor miEditor = datos.edit();
                    miEditor.putInt("activityStatus", 0);
                    miEditor.apply();
                }

                return;
            }
        }
    }

    /**
     * MainService's static fields are set before startService so they are already filled when the
     * service starts.
     */
    public void startMainService(){
        MainService.android_ID = android_ID;
        MainService.activity = this;
        startService(new Intent(this,MainService.class));
    }

    /**
     * serviceStatus 2 wins (red, stop); otherwise activityStatus 0 gives green start and any other
     * value gives orange starting. It touches views, so callers here run it on the UI thread.
     */
    public static void btnInitialize(){
        if(MainService.serviceStatus == 2){
            MainActivity.btn_start.setBackgroundResource(R.drawable.button_red);
            MainActivity.btn_start.setText(R.string.btn_stop);
        }
        else if(MainActivity.activityStatus == 0){
            MainActivity.btn_start.setBackgroundResource(R.drawable.button_green);
            MainActivity.btn_start.setText(R.string.btn_start);
        }
        else{
            MainActivity.btn_start.setBackgroundResource(R.drawable.button_orange);
            MainActivity.btn_start.setText(R.string.btn_starting);
        }
    }

    /**
     * Blocks on WEB.getURL, so it must run off the UI thread. view is 1 for viewMap, 2 for
     * shareMap, 3 for start and 4 for config, and it is passed to the server. Returns true when
     * both values were already set or the fetch gave a usable answer.
     */
    public boolean varInitialize(int view){

        boolean correct = true;

        if(url == null || android_ID == null) {

            if (view == 1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        btn_viewMap.setVisibility(View.GONE);
                        prgsBar_viewMap.setVisibility(View.VISIBLE);
                    }
                });
            } else if (view == 2) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        btn_shareMap.setVisibility(View.GONE);
                        prgsBar_shareMap.setVisibility(View.VISIBLE);
                    }
                });
            }


            // The ID is read again from the system on every fetch.
            android_ID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);   //  GET ANDROID ID

            final String url_aux = WEB.getURL(android_ID, view);    //  GET URL

            // Restores both buttons whatever the outcome, since either spinner may be showing.
            runOnUiThread(new Runnable() {
                public void run() {
                    btn_viewMap.setVisibility(View.VISIBLE);
                    btn_shareMap.setVisibility(View.VISIBLE);

                    prgsBar_viewMap.setVisibility(View.GONE);
                    prgsBar_shareMap.setVisibility(View.GONE);
                }
            });

            // "error" gives a toast and false. "no_user" with code 3 keeps true but leaves url
            // null. Any other "no_user" opens HelpDialog and returns false. Every other answer
            // becomes url.
            if(url_aux.equals("error")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.toast_server), Toast.LENGTH_LONG).show();
                    }
                });

                correct = false;

            } else if(url_aux.equals("no_user") && view == 3) {


            } else if(url_aux.equals("no_user")){
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent i = new Intent(activity, HelpDialog.class);
                        startActivity(i);
                    }
                });

                correct = false;

            } else if (url_aux != null) url = url_aux;
              else correct = false;

        }

        return correct;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LocationSettingsStates.fromIntent(data);
        switch (requestCode) {
            // Only request code 1000 is handled: OK calls getLocation on the running service, and
            // cancel or any other result stops MainService.
            case 1000:
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        MainService.service.getLocation();
                        break;
                    }
                    case Activity.RESULT_CANCELED: {
                        stopService(new Intent(activity, MainService.class));
                        break;
                    }
                    default: {
                        stopService(new Intent(activity, MainService.class));
                        break;
                    }
                }
                break;
        }
    }

}
