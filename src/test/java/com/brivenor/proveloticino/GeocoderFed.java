/*
 * Replaces Geocoder under Robolectric so that tests control address lookups: a test calls feed to
 * add Italian-locale addresses to one static list, and both lookups scan that list in the order it
 * was fed. The list and the main-thread flag are static, so every Geocoder instance shares them.
 */
package com.brivenor.proveloticino;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoder as the tests feed it: it finds the addresses it was given by their city
 * and by their exact position.
 */
@Implements(Geocoder.class)
public class GeocoderFed {
    static final List<Address> known = new ArrayList<>();
    /**
     * Each reverse lookup sets this to whether it ran on the main looper's thread, and a later
     * lookup overwrites it.
     */
    static boolean lookedUpOnMainThread;

    static void feed(String line, String city, String cap, double lat, double lng) {
        Address a = new Address(Locale.ITALY);
        a.setAddressLine(0, line);
        a.setLocality(city);
        a.setPostalCode(cap);
        a.setLatitude(lat);
        a.setLongitude(lng);
        known.add(a);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        lookedUpOnMainThread = Looper.myLooper() == Looper.getMainLooper();
        List<Address> found = new ArrayList<>();
        for (Address a : known) {
            // Exact double equality: only a position given with the same values as fed matches,
            // and maxResults does not cap how many are returned.
            if (a.getLatitude() == latitude && a.getLongitude() == longitude) found.add(a);
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address a : known) {
            if (locationName.contains(a.getLocality())) found.add(a);
        }
        return found;
    }
}
