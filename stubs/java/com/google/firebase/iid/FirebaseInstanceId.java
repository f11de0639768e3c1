/*
 * Stand-in for Firebase (firebase-common and firebase-iid), whose configuration and tokens come
 * from Google Play services, which this host does not have. Only the members that the app calls.
 */
package com.google.firebase.iid;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * The app instance's id and push token: made once, at random, and the same on every later call.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String id;
    private final String token;

    private FirebaseInstanceId() {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        id = hex.toString();
        token = id + ":" + UUID.randomUUID().toString().replace("-", "");
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }

    public String getId() {
        return id;
    }
}
