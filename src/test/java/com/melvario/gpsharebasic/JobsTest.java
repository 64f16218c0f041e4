/*
 * Runs the app's jobs end to end under Robolectric against a MapServer on a free local port. Each
 * test launches a fresh MainActivity and acts as the user would, through clicks and menu picks. It
 * also plays Android's side through shadows: permission answers, the service lifecycle, the
 * settings screen's result and GPS fixes. It then checks started intents, the Start button's look,
 * toasts, stored preferences, or what the server holds, read with plain GETs through get. The app
 * talks to the server on its own threads, so await steps the main looper until a condition holds.
 * A random device id per test keeps each test's records apart on the shared server.
 */
package com.melvario.gpsharebasic;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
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
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import locmap.MapServer;

/** The jobs, run through the app against the stand-in server; each test plays Android's part. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * MAP is the prefix expected before every link id the app shows or sends. OFF is loopback port
     * 1, which the tests use as an unreachable server.
     */
    private static final String MAP = "http://locmap.example/url/", OFF = "http://127.0.0.1:1/";
    /**
     * Static so that one server, started lazily in setUp, serves every test of the class.
     */
    private static HttpServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test registers under its own id.
     */
    private final String id = UUID.randomUUID().toString();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        if (server == null) server = MapServer.start(0);
        // Reset on every test because some tests switch the property to OFF.
        System.setProperty("locmap.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // Statics survive from test to test, so the link the app has seen and the service status
        // are cleared before the launch.
        MainActivity.url = null;
        MainService.serviceStatus = 0;
        // Set before the activity is built so the app reads this test's id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchShowsTheButtonsAndAGreenStart() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_viewMap).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_shareMap).getVisibility());
        assertLooks(R.string.btn_start, R.drawable.button_green);
    }

    @Test
    public void viewMapOpensTheLinkAndAsksForItOnce() throws Exception {
        String link = register();
        click(R.id.btn_viewMap);
        // The progress bar must show while the link is fetched, before the map opens.
        await(() -> activity.findViewById(R.id.prgsBar_viewMap).getVisibility() == View.VISIBLE);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MAP + link, view.getDataString());

        // With the server unreachable, a second click must still open the same link, which only
        // holds if the first answer was kept and not asked for again.
        System.setProperty("locmap.server", OFF);
        click(R.id.btn_viewMap);
        assertEquals(MAP + link, nextStarted().getDataString());
    }

    @Test
    public void shareMapSendsTheLink() throws Exception {
        String link = register();
        click(R.id.btn_shareMap);
        // The started intent is a chooser; the ACTION_SEND it offers is carried in EXTRA_INTENT.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(MAP + link, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void startSharesEachPositionAndTurnsRed() throws Exception {
        share(true);
        // The button turns red only once a position has reached the server, and a later fix must
        // replace it there.
        sent(1, 2);
        assertLooks(R.string.btn_stop, R.drawable.button_red);
        sent(3, 4);
    }

    @Test
    public void deniedPermissionResetsTheStoredStatus() throws Exception {
        click(R.id.btn_start);
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // The default 1 makes a missing key fail too; the status must have been stored as 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("activityStatus", 1));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void locationOffAsksForTheSettingsThenStopsOrResumes() throws Exception {
        // With GPS off, the service's settings check fails and the settings screen is opened under
        // request code 1000.
        ServiceController<MainService> service = share(false);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, asked.requestCode);
        // Cancelling the settings screen must make the app stop the service.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(shadowOf(app).getNextStoppedService());

        // The second start checks the settings again while GPS is still off, so it opens the
        // screen again. GPS is turned on before the OK answer, after which positions flow.
        service.startCommand(0, 2);
        asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(locationManager()).setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        sent(1, 2);
    }

    @Test
    public void stopEndsTheSharing() throws Exception {
        ServiceController<MainService> service = share(true);
        sent(1, 2);
        click(R.id.btn_start);
        await(() -> shadowOf(app).getNextStoppedService() != null);
        // The shadow only records the stop request, so the test runs onDestroy itself, as Android
        // would.
        service.destroy();
        assertLooks(R.string.btn_start, R.drawable.button_green);
        feed(3, 4);
        // Gives any late send time to reach the server, which must still hold the first position,
        // "1.0,2.0".
        Thread.sleep(300);
        assertEquals("1.0,2.0", position());
    }

    @Test
    public void settingsShowTheLinkAndChangeIt() throws Exception {
        String link = register();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Cofig));
        // ConfigActivity is built from the intent MainActivity started, so it gets the extras the
        // app put in it.
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class, nextStarted()).setup();
        TextView text = (TextView) controller.get().findViewById(R.id.txt_urlMyMap);
        assertEquals(MAP + link, text.getText().toString());

        ((ViewGroup) text.getParent()).getChildAt(1).performClick();
        // The text first shows the wait string while the change runs, then the new link, which
        // must match what the server now reports for this id.
        await(() -> text.getText().toString().equals(app.getString(R.string.wait)));
        await(() -> !text.getText().toString().equals(app.getString(R.string.wait)));
        String changed = get("getURL?android_id=" + id);
        assertNotEquals(link, changed);
        assertEquals(MAP + changed, text.getText().toString());
        // Pausing must store the new link under "url".
        controller.pause();
        assertEquals(changed, PreferenceManager.getDefaultSharedPreferences(app).getString("url", null));
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.back));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void unknownDeviceGetsTheHelpDialog() throws Exception {
        click(R.id.btn_viewMap);
        // A device with no position on the server has no link, so the app opens HelpDialog instead
        // of a map.
        assertEquals(HelpDialog.class.getName(), nextStarted().getComponent().getClassName());
        HelpDialog help = Robolectric.buildActivity(HelpDialog.class).setup().get();
        ((ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void unreachableServerIsToldAndTheOldLinkStays() throws Exception {
        System.setProperty("locmap.server", OFF);
        click(R.id.btn_viewMap);
        // The failed ask must show the server toast and start no activity.
        await(() -> app.getString(R.string.toast_server).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // ConfigActivity is opened directly with the link "old"; a failed change must leave MAP +
        // "old" on screen.
        Intent intent = new Intent(app, ConfigActivity.class).putExtra("androidID", id).putExtra("url", "old");
        TextView text = (TextView) Robolectric.buildActivity(ConfigActivity.class, intent).setup().get().findViewById(R.id.txt_urlMyMap);
        ((ViewGroup) text.getParent()).getChildAt(1).performClick();
        // The second toast, after the one from viewMap, marks the failed change.
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(MAP + "old", text.getText().toString());
    }

    private void click(int button) {
        activity.findViewById(button).performClick();
    }

    private void assertLooks(int text, int background) {
        Button start = (Button) activity.findViewById(R.id.btn_start);
        assertEquals(app.getString(text), start.getText().toString());
        // Checks which drawable resource the button's background was created from.
        assertEquals(background, shadowOf(start.getBackground()).getCreatedFromResId());
    }

    /** Start pressed, shown orange, the permission granted; starts the service as Android would. */
    private ServiceController<MainService> share(boolean gpsOn) throws Exception {
        click(R.id.btn_start);
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // Runs the UI work the click posted, so the orange look is applied before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertLooks(R.string.btn_starting, R.drawable.button_orange);

        // The shadow grants the permission before the callback so the app's later permission
        // checks pass.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), intent.getComponent().getClassName());
        // Set before the start command because onStartCommand checks the GPS provider at once.
        shadowOf(locationManager()).setProviderEnabled(GPS_PROVIDER, gpsOn);
        // Creates the service and runs onStartCommand with flags 0 and start id 1, as Android does
        // for a first start.
        return Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
    }

    private void feed(double latitude, double longitude) {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The simulated fix goes to the registered listeners; idling the main looper runs any
        // delivery posted to it.
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds a position and waits until the server's page for this device's link shows it. */
    private void sent(double latitude, double longitude) throws Exception {
        feed(latitude, longitude);
        // Compares string forms. feed(1, 2) gives "1.0,2.0", which must equal the server's page.
        await(() -> (latitude + "," + longitude).equals(position()));
    }

    private String position() {
        // Two GETs: the device's link id, then that link's page.
        return get("url/" + get("getURL?android_id=" + id));
    }

    /** Gives this device a position on the server, and so a link, which it returns. */
    private String register() {
        get("sendGPS?android_id=" + id + "&lat=1&lon=2");
        // Sending a position straight to the server is what creates the device's link.
        return get("getURL?android_id=" + id);
    }

    private String get(String path) {
        try (Scanner in = new Scanner(new URL(System.getProperty("locmap.server") + path).openStream())) {
            // Only the first line of the body is returned. A 404 or a refused connection throws,
            // and the catch turns it into null.
            return in.nextLine();
        } catch (Exception e) {
            return null;
        }
    }

    private Intent nextStarted() throws Exception {
        Intent[] started = new Intent[1];
        // The array holds the intent because a lambda cannot assign a local variable.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the main looper a task at a time until done, while the app's threads work. */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // Fails after 2000 rounds, which is at least ten seconds of sleeping.
            assertTrue(i < 2000);
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
    }
}
