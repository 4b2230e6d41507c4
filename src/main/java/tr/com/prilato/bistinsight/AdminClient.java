/*
 * Sends admin requests on one background thread and hands each JSON reply back on the main thread.
 * Cookies set by the server live only in this instance's in-memory cookie manager and are removed
 * by close, so nothing outlasts the object. A reply counts only if it carries both csrf and
 * authenticated.
 */
package tr.com.prilato.bistinsight;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AdminClient {
    interface Callback { void result(JSONObject state, boolean ok); }
    final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    final String language;
    volatile boolean closed = false;

    AdminClient(String language){ this.language = language; }
    /**
     * Sends a GET when body is null and a JSON POST otherwise. Cookies are stored before the body
     * is read, and error-status bodies are still parsed.
     */
    JSONObject exchange(JSONObject body) throws Exception {
        URI u = URI.create(BuildConfig.ADMIN_URL + "?lang=" + language);
        HttpURLConnection h = (HttpURLConnection) u.toURL().openConnection();
        try {
            h.setConnectTimeout(15000); h.setReadTimeout(20000); h.setInstanceFollowRedirects(false);
            h.setRequestProperty("Accept", "application/json"); h.setRequestProperty("User-Agent", "MarketsAndroid/1.3");
            for (Map.Entry<String, List<String>> e : cookies.get(u, Collections.emptyMap()).entrySet()) h.setRequestProperty(e.getKey(), TextUtils.join("; ", e.getValue()));
            if (body != null) {
                h.setRequestMethod("POST"); h.setDoOutput(true); h.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] b = body.toString().getBytes("UTF-8"); h.setFixedLengthStreamingMode(b.length);
                try (OutputStream out = h.getOutputStream()) { out.write(b); }
            }
            int code = h.getResponseCode(); cookies.put(u, h.getHeaderFields());
            try (InputStream in = code >= 400 ? h.getErrorStream() : h.getInputStream()) {
                if (in == null) throw new IOException("No response");
                JSONObject o = new JSONObject(MarketRepository.read(in));
                if (!o.has("csrf") || !o.has("authenticated")) throw new IOException("Invalid admin response");
                return o;
            }
        } finally { h.disconnect(); }
    }
    // Requests with a body first fetch a fresh CSRF token.
    void request(final JSONObject body, final Callback callback) {
        executor.execute(() -> {
            JSONObject s = new JSONObject(); boolean ok = false;
            // On failure the callback gets an empty object with ok false; the body is modified in
            // place with the fetched token.
            try { if (body != null) body.put("csrf", exchange(null).getString("csrf")); s = exchange(body); ok = true; } catch (Exception ignored) {}
            final JSONObject result = s; final boolean success = ok;
            // closed is checked on the main thread because close may be called while a request is
            // running.
            main.post(() -> { if (!closed) callback.result(result, success); });
        });
    }
    /**
     * Besides stopping work and dropping pending results, this removes every stored cookie.
     */
    void close(){ closed=true; executor.shutdownNow(); main.removeCallbacksAndMessages(null); cookies.getCookieStore().removeAll(); }
}
