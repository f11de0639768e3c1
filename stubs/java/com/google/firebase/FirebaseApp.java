/*
 * Stand-in for Firebase (firebase-common and firebase-iid), whose configuration and tokens come
 * from Google Play services, which this host does not have. Only the members that the app calls.
 */
package com.google.firebase;

/**
 * The default app. With no google-services configuration here, its options are empty.
 */
public class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp(new FirebaseOptions("", "", "", ""));
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static FirebaseApp getInstance() {
        return DEFAULT;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
