/*
 * Handles Firebase push events, keeping its state in PushClient preferences: token, enabled flag,
 * user id and language. onNewToken stores the token, clears the registered mark and, while push is
 * enabled, asks AccountClient for the member state and sends register_push only if that member is
 * the stored user and opted in. onMessageReceived drops messages whose user or language differ
 * from the stored ones. It then POSTs the token and campaign id to the push-status endpoint and
 * shows a notification only if the reply confirms the same user and language.
 */
package tr.com.prilato.bistinsight;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public final class CxcMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        // Re-register the new token only while push is enabled and the signed-in member still opts in.
        PushClient.prefs(this).edit().putString("token", token).remove("registered").apply();
        if (!PushClient.prefs(this).getBoolean("enabled", false)) return;
        AccountClient client = new AccountClient(this, PushClient.prefs(this).getString("language", "en"));
        client.state((state, ok) -> {
            JSONObject member = client.member();
            // The member id must equal the stored user, which reads as 0 when none is stored, so a
            // member who is not the stored user registers nothing.
            if (!ok || member == null || !member.optBoolean("push_opt_in")
                    || member.optLong("id") != PushClient.prefs(this).getLong("user", 0)) { client.close(); return; }
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "register_push");
                payload.put("token", token);
                payload.put("installation_id", PushClient.installation(this));
                // The response is ignored; the callback only closes the client.
                client.action(payload, (response, success) -> client.close());
            } catch (Exception ignored) { client.close(); }
        });
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        // Both checks run before any network work.
        if (!PushClient.prefs(this).getBoolean("enabled", false) || !PushClient.permission(this)) return;
        Map<String, String> data = message.getData();
        String campaign = data.get("campaign_id"), user = data.get("user_id"), language = data.get("language");
        // user_id is compared as text, so a stored user 42 matches only the string "42".
        if (campaign == null || user == null || language == null
                || !user.equals(String.valueOf(PushClient.prefs(this).getLong("user", 0)))
                || !language.equals(PushClient.prefs(this).getString("language", ""))) return;
        String token = PushClient.prefs(this).getString("token", "");
        if (token.isEmpty()) return;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    BuildConfig.ACCOUNT_URL.replace("member-api.php", "push-status.php")).openConnection();
            try {
                // A timeout throws and the outer catch swallows it, so no notification is shown.
                connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
                // Do not follow redirects.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                JSONObject payload = new JSONObject();
                payload.put("token", token);
                payload.put("campaign_id", campaign);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload.toString().getBytes("UTF-8"));
                }
                // Any status other than 200, including a redirect since redirects are not
                // followed, ends without a notification.
                if (connection.getResponseCode() != 200) return;
                JSONObject status;
                try (InputStream input = connection.getInputStream()) {
                    status = new JSONObject(MarketRepository.read(input));
                }
                // Show it only if the server confirms it for this user and language and push is still enabled.
                if (!status.optBoolean("allowed") || !user.equals(status.optString("user_id"))
                        || !language.equals(status.optString("language"))
                        || !PushClient.prefs(this).getBoolean("enabled", false)) return;
                // Title and body come from the push data, not from the server's reply.
                String title = data.get("title"), body = data.get("body");
                if (title == null || body == null) return;
                // The channel is prepared before the builder below uses PushClient.CHANNEL on API
                // 26 and above.
                PushClient.channel(this);
                // Tapping reopens MainActivity, reusing an instance already at the top rather than
                // stacking another.
                Intent intent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                        ? new Notification.Builder(this, PushClient.CHANNEL)
                        : new Notification.Builder(this);
                builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(pending).setAutoCancel(true);
                // The permission may have been revoked while the request was running.
                if (PushClient.permission(this)) getSystemService(NotificationManager.class).notify(campaign.hashCode(), builder.build());
            } finally { connection.disconnect(); }
        } catch (Exception ignored) {}
    }
}
