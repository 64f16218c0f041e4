// Stand-in for Google Play services' location client (stubs/, see README): a passed settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
