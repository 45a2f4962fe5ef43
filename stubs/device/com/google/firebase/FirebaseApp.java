// Stand-in for Google Play services' FirebaseApp (Firebase can't run under Robolectric and its
// servers can't be had here): named apps with their options, the default one made on first use,
// each with its own FirebaseMessaging.
package com.google.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    private final FirebaseOptions options;
    private final FirebaseMessaging messaging;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
        this.messaging = new FirebaseMessaging(options.getGcmSenderId());
    }

    /**
     * Unlike Firebase, whose getInstance() throws IllegalStateException when no default app was
     * initialized, this builds the default app with fixed options on the first call.
     */
    public static synchronized FirebaseApp getInstance() {
        FirebaseApp app = apps.get(DEFAULT_APP_NAME);
        if (app == null) {
            app = new FirebaseApp(new FirebaseOptions.Builder().setProjectId("nimbus-engineer")
                    .setApiKey("local").setApplicationId("calsadex.android.NimbusEngineer")
                    .setGcmSenderId("LIVE_FCM_SENDER_ID").build());
            apps.put(DEFAULT_APP_NAME, app);
        }
        return app;
    }

    public static synchronized FirebaseApp getInstance(String name) {
        FirebaseApp app = apps.get(name);
        if (app == null)
            throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
        return app;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (apps.containsKey(name))
            throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        FirebaseApp app = new FirebaseApp(options);
        apps.put(name, app);
        return app;
    }

    public FirebaseOptions getOptions() { return options; }

    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> type) {
        return type == FirebaseMessaging.class ? (T) messaging : null;
    }
}
