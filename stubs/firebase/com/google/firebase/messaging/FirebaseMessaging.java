// Stand-in for Firebase Cloud Messaging, which needs Google Play services and Firebase's push servers:
// the device's token is made once and kept until deleteToken().
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;
    public static FirebaseMessaging getInstance() { return INSTANCE; }
    /** There is no automatic token fetch here: getToken() makes the token when it is first asked for. */
    public void setAutoInitEnabled(boolean enabled) {}
    public synchronized Task<String> getToken() { if (token == null) token = UUID.randomUUID().toString(); return new Task<>(token); }
    public synchronized void deleteToken() { token = null; }
}
