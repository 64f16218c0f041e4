// Stand-in for Google Play services' location client (stubs/, see README): its entry point.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
