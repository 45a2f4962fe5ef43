// Stand-in for Google Play services' FirebaseMessagingService (Firebase can't run under
// Robolectric): the service the push system delivers messages and new tokens to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }

    public void onMessageReceived(RemoteMessage message) { }

    public void onDeletedMessages() { }

    public void onNewToken(String token) { }
}
