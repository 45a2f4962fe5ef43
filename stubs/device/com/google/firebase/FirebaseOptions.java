// Stand-in for Google Play services' FirebaseOptions (Firebase can't run under Robolectric and its
// servers can't be had here): just the values and builder members the app calls.
package com.google.firebase;

public final class FirebaseOptions {
    private final String projectId, apiKey, applicationId, gcmSenderId;

    private FirebaseOptions(Builder b) {
        projectId = b.projectId;
        apiKey = b.apiKey;
        applicationId = b.applicationId;
        gcmSenderId = b.gcmSenderId;
    }

    public String getProjectId() { return projectId; }
    public String getApiKey() { return apiKey; }
    public String getApplicationId() { return applicationId; }
    public String getGcmSenderId() { return gcmSenderId; }

    public static final class Builder {
        private String projectId, apiKey, applicationId, gcmSenderId;

        public Builder setProjectId(String v) { projectId = v; return this; }
        public Builder setApiKey(String v) { apiKey = v; return this; }
        public Builder setApplicationId(String v) { applicationId = v; return this; }
        public Builder setGcmSenderId(String v) { gcmSenderId = v; return this; }
        public FirebaseOptions build() { return new FirebaseOptions(this); }
    }
}
