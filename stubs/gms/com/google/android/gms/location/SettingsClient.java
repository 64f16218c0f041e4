// Stand-in for Google Play services' location client (stubs/, see README): the settings check,
// handed on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /** Succeeds while the GPS provider is on; otherwise fails with a resolvable answer. */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The request is ignored and the answer is given at once, unlike Play services, which
        // checks asynchronously.
        return new Task<>(manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? null : new ResolvableApiException());
    }
}
