// Stand-in for Google Play services' location client (stubs/, see README): what a settings check
// asks for.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    public static final class Builder {

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
