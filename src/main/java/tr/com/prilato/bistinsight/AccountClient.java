/*
 * Keeps a member's account session with the account server. Each request runs on one background
 * thread and sends the cookies held by an in-memory cookie manager. An accepted JSON reply becomes
 * the cached state, and callbacks receive it on the main thread. After every accepted reply, the
 * remember-me cookie, its expiry and that state are sealed with an AES-GCM key from the Android
 * keystore and saved to private preferences; the constructor reads them back, so a new instance
 * starts with the session until the expiry passes. Actions cost two round trips, the first only to
 * fetch a CSRF token.
 */
package tr.com.prilato.bistinsight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountClient {
    interface Callback { void result(JSONObject state, boolean ok); }

    /**
     * The account URL with its path replaced by "/", so the restored remember-me cookie is stored
     * against the host root and sent on requests to the account endpoint.
     */
    static final URI ORIGIN = URI.create(BuildConfig.ACCOUNT_URL).resolve("/");
    /**
     * A null store gives the default in-memory store, and ACCEPT_ORIGINAL_SERVER only keeps
     * cookies set by the host that was contacted; only the remember-me cookie outlives this
     * object, through persist.
     */
    final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    final String language;
    final SharedPreferences privatePrefs;
    /**
     * Volatile because it is set on the caller's thread and read again on the executor and main
     * threads.
     */
    volatile boolean closed = false;
    /**
     * Latest accepted server reply, replaced whole rather than edited; run hands it back unchanged
     * when a request fails.
     */
    volatile JSONObject last = new JSONObject();
    /**
     * Wall-clock millis at which the remember-me cookie expires, set from the saved session or
     * from the Max-Age of a Set-Cookie header.
     */
    long rememberExpires = 0;

    AccountClient(Context c, String language) {
        this.language = language;
        privatePrefs = c.getSharedPreferences("xc.secure.account", Context.MODE_PRIVATE);
        restore();
    }

    /**
     * Looks the key up under a fixed alias and creates a GCM, no-padding AES key on first use, so
     * persist and a later restore get the same key.
     */
    SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("XCAccountAES")) {
            KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder("XCAccountAES", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            return g.generateKey();
        }
        return (SecretKey) store.getKey("XCAccountAES", null);
    }

    // Restores the encrypted remember-me cookie and cached state; any failure wipes the stored session.
    void restore() {
        try {
            String t = privatePrefs.getString("session", null);
            if (t == null) return;
            JSONObject o = new JSONObject(t);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // GCM decryption needs the exact IV used when encrypting, which persist saved beside
            // the ciphertext; the tag length is 128 bits.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(o.getString("iv"), Base64.NO_WRAP)));
            JSONObject s = new JSONObject(new String(c.doFinal(Base64.decode(o.getString("data"), Base64.NO_WRAP)), "UTF-8"));
            rememberExpires = s.getLong("expires");
            // An expired session is dropped before a cookie is built, which also keeps setMaxAge
            // below from getting a negative value.
            if (rememberExpires <= System.currentTimeMillis()) {
                privatePrefs.edit().clear().apply();
                return;
            }
            HttpCookie item = new HttpCookie("cxc_remember", s.getString("remember"));
            item.setVersion(0); item.setDomain(ORIGIN.getHost()); item.setPath("/");
            // Remaining lifetime in seconds, e.g. 90,000 ms left gives Max-Age 90.
            item.setSecure(true); item.setHttpOnly(true); item.setMaxAge((rememberExpires - System.currentTimeMillis()) / 1000);
            cookies.getCookieStore().add(ORIGIN, item);
            last = s.getJSONObject("state");
        } catch (Exception ignored) { privatePrefs.edit().clear().apply(); }
    }

    /**
     * Saves only while a live, non-empty remember-me cookie exists (the last match in store order
     * wins); otherwise, or if encryption fails, the stored session is wiped. A cipher initialised
     * for encryption without an IV generates a fresh one, which is stored next to the data.
     */
    void persist() {
        try {
            HttpCookie item = null;
            for (HttpCookie c : cookies.getCookieStore().getCookies())
                if (c.getName().equals("cxc_remember") && !c.hasExpired() && !c.getValue().isEmpty()) item = c;
            if (item == null) { privatePrefs.edit().clear().apply(); return; }
            JSONObject s = new JSONObject();
            s.put("remember", item.getValue()); s.put("expires", rememberExpires); s.put("state", last);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            JSONObject o = new JSONObject();
            o.put("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP));
            o.put("data", Base64.encodeToString(c.doFinal(s.toString().getBytes("UTF-8")), Base64.NO_WRAP));
            privatePrefs.edit().putString("session", o.toString()).apply();
        } catch (Exception ignored) { privatePrefs.edit().clear().apply(); }
    }

    JSONObject member() {
        return last.optJSONObject("member");
    }

    /**
     * Duplicate entries collapse, and a missing array gives an empty set.
     */
    Set<String> favorites() {
        Set<String> r = new HashSet<>();
        JSONArray a = last.optJSONArray("favorites");
        if (a != null) for (int i = 0; i < a.length(); i++) r.add(a.optString(i));
        return r;
    }

    /**
     * Formats the three named, unexpired cookies as name=value strings with fixed Path, Secure and
     * HttpOnly attributes; domain and expiry are not carried over.
     */
    List<String> webCookies() {
        List<String> r = new ArrayList<>();
        for (HttpCookie c : cookies.getCookieStore().getCookies()) {
            if (!c.hasExpired() && Arrays.asList("CXCSESSID", "cxc_remember", "xc_qa_gate").contains(c.getName()))
                r.add(c.getName() + "=" + c.getValue() + "; Path=/; Secure; HttpOnly");
        }
        return r;
    }

    /**
     * Sends a GET when body is null and a JSON POST otherwise. Only a reply that has both csrf and
     * member becomes last and is persisted; any failure throws and leaves last unchanged.
     */
    JSONObject exchange(JSONObject body) throws Exception {
        URI u = URI.create(BuildConfig.ACCOUNT_URL + "?lang=" + language);
        HttpURLConnection h = (HttpURLConnection) u.toURL().openConnection();
        try {
            h.setConnectTimeout(15000);
            h.setReadTimeout(20000);
            h.setInstanceFollowRedirects(false);
            h.setRequestProperty("Accept", "application/json");
            h.setRequestProperty("User-Agent", "MarketsAndroid/1.0.1");
            // The cookie manager returns a header map, usually a single Cookie entry, whose values
            // are joined with "; ".
            for (Map.Entry<String, List<String>> e : cookies.get(u, Collections.emptyMap()).entrySet())
                h.setRequestProperty(e.getKey(), TextUtils.join("; ", e.getValue()));
            if (body != null) {
                h.setRequestMethod("POST"); h.setDoOutput(true);
                h.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is the byte count of the UTF-8 body, not the character count.
                byte[] b = body.toString().getBytes("UTF-8"); h.setFixedLengthStreamingMode(b.length);
                try (OutputStream out = h.getOutputStream()) { out.write(b); }
            }
            int code = h.getResponseCode();
            // Response cookies are stored before the body is read, so even a rejected reply
            // updates them.
            cookies.put(u, h.getHeaderFields());
            // Track the remember-me cookie lifetime so it can be persisted with an expiry.
            for (Map.Entry<String, List<String>> e : h.getHeaderFields().entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase("Set-Cookie"))
                    for (String raw : e.getValue()) if (raw.startsWith("cxc_remember=")) for (HttpCookie c : HttpCookie.parse(raw)) {
                        // HttpCookie reports -1 when no Max-Age is given, and that is clamped to
                        // 0, leaving an expiry of now that restore will discard. Max-Age 2592000
                        // gives now plus 2,592,000,000 ms.
                        rememberExpires = System.currentTimeMillis() + Math.max(0, c.getMaxAge()) * 1000;
                    }
            }
            // Bodies of 4xx and 5xx replies are still parsed and accepted if they have the
            // required keys.
            try (InputStream in = code >= 400 ? h.getErrorStream() : h.getInputStream()) {
                if (in == null) throw new IOException("No response");
                JSONObject o = new JSONObject(MarketRepository.read(in));
                if (!o.has("csrf") || !o.has("member")) throw new IOException("Invalid account response");
                last = o; persist(); return o;
            }
        } finally { h.disconnect(); }
    }

    void state(final Callback callback) { run(null, callback); }
    void action(final JSONObject body, final Callback callback) { run(body, callback); }

    // Actions first fetch a fresh CSRF token, then send the request; failures report the last known state.
    void run(final JSONObject body, final Callback callback) {
        // The single-thread executor runs requests one at a time in submission order.
        if (closed) return; executor.execute(() -> {
            JSONObject r = last; boolean ok = false;
            // The caller's body is modified in place with the token from the first exchange.
            try { if (body != null) body.put("csrf", exchange(null).getString("csrf")); r = exchange(body); ok = true; } catch (Exception ignored) {}
            final JSONObject result = r; final boolean success = ok;
            // closed is checked again on the main thread because close may happen while the
            // request is in flight.
            main.post(() -> { if (!closed) callback.result(result, success); });
        });
    }

    /**
     * shutdownNow interrupts a running exchange, and removing callbacks drops results already
     * posted but not yet delivered.
     */
    void close() { closed = true; executor.shutdownNow(); main.removeCallbacksAndMessages(null); }
}
