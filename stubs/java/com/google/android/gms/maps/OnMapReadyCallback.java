/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services and
 * cannot show a map under Robolectric. Only the members that FragmentStep2 calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
