/*
 * Keeps push-notification registration in step with the signed-in account's settings, using
 * Firebase Cloud Messaging and a private SharedPreferences file. sync() reads the member's opt-in
 * flags and records the user and language. When notifications are permitted, it fetches a token
 * and sends a register_push action through AccountClient. clear() and beforeLogout() undo this,
 * and beforeLogout sends unregister_push before running its finish callback. The stored "enabled",
 * "registered" and "registered_at" values decide whether to clear and whether a new registration
 * is needed.
 */
package tr.com.prilato.bistinsight;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.json.JSONObject;

final class PushClient {
    static final String PREFS = "cxc.push";
    static final String CHANNEL = "cxc_announcements";
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    static String installation(Context context) {
        SharedPreferences preferences = prefs(context); String value = preferences.getString("installation", "");
        // A random UUID is created on the first call and stored, so later calls return the same
        // id.
        if (value.isEmpty()) { value = UUID.randomUUID().toString(); preferences.edit().putString("installation", value).apply(); }
        return value;
    }
    static void channel(Context context) {
        // Notification channels exist only from API 26, so nothing is created on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Acme", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Acme announcements / Acme duyuruları");
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
    static boolean permission(Context context) {
        // Below API 33 no runtime permission is needed, but the user can still switch
        // notifications off, which the second check catches.
        boolean permitted = Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        return permitted && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }
    static void clear(Context context) {
        // Resets the stored state, cancels shown notifications, stops automatic token creation and
        // deletes the current token.
        prefs(context).edit().putLong("user", 0L).putBoolean("enabled", false).remove("registered").apply();
        context.getSystemService(NotificationManager.class).cancelAll();
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        FirebaseMessaging.getInstance().deleteToken();
    }
    static void sync(Context context, AccountClient client, boolean active) {
        if (!active) return;
        JSONObject member = client.member(); SharedPreferences preferences = prefs(context);
        // A missing member, or either flag being false, turns push off. clear() runs only if push
        // was on, which avoids deleting the token again and again.
        if (member == null || !member.optBoolean("push_opt_in") || !member.optBoolean("push_available")) {
            if (preferences.getBoolean("enabled", false)) clear(context);
            return;
        }
        long user = member.optLong("id"); String language = member.optString("message_language", client.language);
        // State is saved before the permission check, so enabled stays true while the OS blocks
        // notifications, and registration waits for a later sync.
        preferences.edit().putLong("user", user).putString("language", language).putBoolean("enabled", true).apply();
        if (!permission(context)) return;
        channel(context); FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            preferences.edit().putString("token", token).apply();
            // For example, user 42, language "tr" and token T give "42:tr:T". A change of user,
            // language or token forces a new registration.
            String registration = user + ":" + language + ":" + token;
            // Re-register only when the registration changed or at most once an hour
            if (registration.equals(preferences.getString("registered", "")) && System.currentTimeMillis() - preferences.getLong("registered_at", 0L) < 3_600_000L) return;
            JSONObject current = client.member();
            // The member is read again because the token callback runs later. If the account
            // changed or push was turned off in the meantime, nothing is sent.
            if (current == null || current.optLong("id") != user || !preferences.getBoolean("enabled", false)) return;
            try {
                JSONObject request = new JSONObject(); request.put("action", "register_push"); request.put("token", token); request.put("installation_id", installation(context));
                // registered is stored only when the call succeeds and the response's ok flag is
                // true, so a failed registration is retried on the next sync.
                client.action(request, (response, ok) -> { if (ok && response.optBoolean("ok")) preferences.edit().putString("registered", registration).putLong("registered_at", System.currentTimeMillis()).apply(); });
            } catch (Exception ignored) {}
        });
    }
    static void beforeLogout(Context context, AccountClient client, Runnable finish) {
        // enabled is read before clear(), because clear() sets it to false.
        boolean enabled = prefs(context).getBoolean("enabled", false);
        clear(context);
        // finish runs right away when push was off, from the action callback otherwise, or
        // directly if building the request throws.
        if (!enabled) { finish.run(); return; }
        try {
            JSONObject request = new JSONObject(); request.put("action", "unregister_push"); request.put("installation_id", installation(context));
            client.action(request, (response, ok) -> finish.run());
        } catch (Exception ignored) { finish.run(); }
    }
}
