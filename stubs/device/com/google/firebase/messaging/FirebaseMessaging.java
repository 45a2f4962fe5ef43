// Stand-in for Google Play services' FirebaseMessaging (Firebase can't run under Robolectric and
// its servers can't be had here): hands out a generated registration token for its sender, and a
// new one after deleteToken.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private final String senderId;
    private String token;

    public FirebaseMessaging(String senderId) {
        this.senderId = senderId;
    }

    public static FirebaseMessaging getInstance() {
        return FirebaseApp.getInstance().get(FirebaseMessaging.class);
    }

    public synchronized Task<String> getToken() {
        if (token == null)
            token = senderId + ":" + UUID.randomUUID();
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }
}
