package com.melvario.gpsharebasic;

import android.location.Location;

/**
 * Sends the latest position to the server; nothing waits for it.
 */
class SendGPS_Thread extends Thread {

    @Override
    public void run() {
        // Read once, so that latitude and longitude come from the same fix even if a newer one
        // replaces it.
        Location location = MainService.location;
        WEB.ask("sendGPS", "&lat=" + location.getLatitude() + "&lon=" + location.getLongitude());
    }
}
