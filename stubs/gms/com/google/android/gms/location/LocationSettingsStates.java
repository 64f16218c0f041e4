// Stand-in for Google Play services' location client (stubs/, see README): the settings states
// that a resolution hands back.
package com.google.android.gms.location;

import android.content.Intent;

public final class LocationSettingsStates {

    /** The states a resolution's answer carries, or null when there is no answer. */
    public static LocationSettingsStates fromIntent(Intent intent) {
        return intent == null ? null : new LocationSettingsStates();
    }
}
