/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services and
 * cannot show a map under Robolectric. Only the members that FragmentStep2 calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
