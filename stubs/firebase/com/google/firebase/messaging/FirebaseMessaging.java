// Stand-in for Firebase Cloud Messaging, which needs Google Play services and Firebase's push servers:
// the device's token is made once and kept until deleteToken().
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;
    private boolean autoInit;
    public static FirebaseMessaging getInstance() { return INSTANCE; }
    public synchronized void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }
    public synchronized Task<String> getToken() { if (token == null) token = UUID.randomUUID().toString(); return new Task<>(token); }
    public synchronized void deleteToken() { token = null; }
}
