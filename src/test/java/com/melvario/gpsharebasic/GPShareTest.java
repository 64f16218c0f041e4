package com.melvario.gpsharebasic;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import locmap.MapServer;

/**
 * The jobs of shared/GUIDE.md, run through the app under Robolectric against the stand-in map
 * server; each test plays Android where the app hands over to it.
 */
@RunWith(RobolectricTestRunner.class)
public class GPShareTest {

    private static final String MAP = "http://locmap.example/url/";
    private static HttpServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private String id = UUID.randomUUID().toString();
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        if (server == null) server = MapServer.start(0);
        System.setProperty("gpshare.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        MainActivity.url = null;
        MainService.serviceStatus = 0;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchShowsThreeButtonsAndAGreenStart() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_viewMap).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_shareMap).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.prgsBar_viewMap).getVisibility());
        assertLooks(R.string.btn_start, R.drawable.button_green);
    }

    @Test
    public void viewMapOpensTheLinkAndAsksForItOnce() throws Exception {
        String link = register();
        activity.findViewById(R.id.btn_viewMap).performClick();
        await(() -> activity.findViewById(R.id.prgsBar_viewMap).getVisibility() == View.VISIBLE);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MAP + link, view.getDataString());

        System.setProperty("gpshare.server", "http://127.0.0.1:1/");
        activity.findViewById(R.id.btn_viewMap).performClick();
        assertEquals(MAP + link, nextStarted().getDataString());
    }

    @Test
    public void shareMapSendsTheLinkThroughAChooser() throws Exception {
        String link = register();
        activity.findViewById(R.id.btn_shareMap).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(MAP + link, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void startSharesEachPositionAndTurnsRed() throws Exception {
        share(true);
        feed(1.5, 2.5);
        await(() -> "1.5,2.5".equals(position()));
        assertLooks(R.string.btn_stop, R.drawable.button_red);
        feed(3.5, 4.5);
        await(() -> "3.5,4.5".equals(position()));
    }

    @Test
    public void deniedPermissionResetsTheStoredStatus() throws Exception {
        activity.findViewById(R.id.btn_start).performClick();
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("activityStatus", 1));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void locationOffAsksForTheSettingsThenStopsOrResumes() throws Exception {
        ServiceController<MainService> service = share(false);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        service.startCommand(0, 2);
        asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(locationManager()).setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        feed(1.5, 2.5);
        await(() -> "1.5,2.5".equals(position()));
    }

    @Test
    public void stopEndsTheSharing() throws Exception {
        ServiceController<MainService> service = share(true);
        feed(1.5, 2.5);
        await(() -> "1.5,2.5".equals(position()));
        activity.findViewById(R.id.btn_start).performClick();
        await(() -> shadowOf(app).getNextStoppedService() != null);
        service.destroy();
        assertLooks(R.string.btn_start, R.drawable.button_green);
        feed(3.5, 4.5);
        Thread.sleep(300);
        assertEquals("1.5,2.5", position());
    }

    @Test
    public void settingsShowTheLinkAndChangeIt() throws Exception {
        String link = register();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Cofig));
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class, nextStarted()).setup();
        ConfigActivity config = controller.get();
        TextView text = (TextView) config.findViewById(R.id.txt_urlMyMap);
        assertEquals(MAP + link, text.getText().toString());

        ((ViewGroup) text.getParent()).getChildAt(1).performClick();
        await(() -> text.getText().toString().equals(config.getString(R.string.wait)));
        await(() -> text.getText().toString().startsWith(MAP));
        String changed = get("getURL?android_id=" + id);
        assertNotEquals(link, changed);
        assertEquals(MAP + changed, text.getText().toString());
        controller.pause();
        assertEquals(changed, PreferenceManager.getDefaultSharedPreferences(app).getString("url", null));

        config.onOptionsItemSelected(new RoboMenuItem(R.id.back));
        assertTrue(config.isFinishing());
    }

    @Test
    public void unknownDeviceGetsTheHelpDialog() throws Exception {
        activity.findViewById(R.id.btn_viewMap).performClick();
        assertEquals(HelpDialog.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.btn_shareMap).performClick();
        assertEquals(HelpDialog.class.getName(), nextStarted().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Cofig));
        assertEquals(HelpDialog.class.getName(), nextStarted().getComponent().getClassName());

        HelpDialog help = Robolectric.buildActivity(HelpDialog.class).setup().get();
        ((ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void unreachableServerIsToldAndTheOldLinkStays() throws Exception {
        System.setProperty("gpshare.server", "http://127.0.0.1:1/");
        activity.findViewById(R.id.btn_viewMap).performClick();
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(activity.getString(R.string.toast_server), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent intent = new Intent(activity, ConfigActivity.class).putExtra("androidID", id).putExtra("url", "old");
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        TextView text = (TextView) config.findViewById(R.id.txt_urlMyMap);
        ((ViewGroup) text.getParent()).getChildAt(1).performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(MAP + "old", text.getText().toString());
    }

    private void assertLooks(int text, int background) {
        Button start = (Button) activity.findViewById(R.id.btn_start);
        assertEquals(activity.getString(text), start.getText().toString());
        assertEquals(background, shadowOf(start.getBackground()).getCreatedFromResId());
    }

    /** Start pressed and the permission granted; starts the service as Android would. */
    private ServiceController<MainService> share(boolean gpsOn) throws Exception {
        activity.findViewById(R.id.btn_start).performClick();
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertLooks(R.string.btn_starting, R.drawable.button_orange);

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), intent.getComponent().getClassName());
        shadowOf(locationManager()).setProviderEnabled(GPS_PROVIDER, gpsOn);
        return Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
    }

    private void feed(double latitude, double longitude) {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() throws Exception {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Gives this device a position on the server, and so a link, which it returns. */
    private String register() {
        get("sendGPS?android_id=" + id + "&lat=1&lon=2");
        return get("getURL?android_id=" + id);
    }

    /** What the server's page for this device's link shows. */
    private String position() {
        return get("url/" + get("getURL?android_id=" + id));
    }

    private String get(String path) {
        try (Scanner in = new Scanner(new URL(System.getProperty("gpshare.server") + path).openStream())) {
            return in.nextLine();
        } catch (IOException e) {
            return null;
        }
    }

    /** Runs the main looper a task at a time until done; the app's threads work meanwhile. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 2000);
            if (!looper.isIdle()) looper.runOneTask();
            Thread.sleep(5);
        }
    }
}
