// Stand-in for Firebase's messaging service: the push service of the host calls onNewToken and onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
    public void onNewToken(String token) {}
    public void onMessageReceived(RemoteMessage message) {}
}
