/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services and
 * cannot show a map under Robolectric. Only the members that FragmentStep2 calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Where a camera move ends.
 */
public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
