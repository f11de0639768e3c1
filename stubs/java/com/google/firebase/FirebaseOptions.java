/*
 * Stand-in for Firebase (firebase-common and firebase-iid), whose configuration and tokens come
 * from Google Play services, which this host does not have. Only the members that the app calls.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String gcmSenderId;
    private final String apiKey;
    private final String projectId;
    private final String applicationId;

    FirebaseOptions(String gcmSenderId, String apiKey, String projectId, String applicationId) {
        this.gcmSenderId = gcmSenderId;
        this.apiKey = apiKey;
        this.projectId = projectId;
        this.applicationId = applicationId;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
