package com.melvario.gpsharebasic;

import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import locmap.MapServer;

/**
 * The app's start here, not a test: plays the Android host under Robolectric, points the app at
 * the stand-in map server (started here unless -Dlocmap.server names one), launches MainActivity
 * and prints its home screen. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void launch() throws IOException {
        // A -Dlocmap.server given on the command line wins. Otherwise port 0 lets the system pick
        // a free port.
        if (System.getProperty("locmap.server") == null)
            System.setProperty("locmap.server", "http://127.0.0.1:" + MapServer.start(0).getAddress().getPort() + "/");
        // Gives the app a fixed ANDROID_ID to ask the server about.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        // setup() runs create, start and resume, so the buttons exist before they are printed.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Server: " + System.getProperty("locmap.server"));
        System.out.println("Title: " + home.getTitle());
        for (int id : new int[]{R.id.btn_viewMap, R.id.btn_shareMap, R.id.btn_start})
            System.out.println("Button: " + ((Button) home.findViewById(id)).getText());
    }
}
