/*
 * Fetches a market snapshot and per-asset price histories over HTTP on one background thread, and
 * hands results to callbacks on the main thread. load() reads the disk copy as a fallback,
 * requests the endpoint, parses the body into a Snapshot, and writes it back to disk when no
 * viewer is attached. history() builds a sibling URL from the same endpoint. Both share the
 * single-thread executor, so requests run one after another, and both send the cookie manager's
 * cookies when one is set. close() stops the executor and drops pending main-thread posts, and the
 * closed flag keeps queued callbacks from running.
 */
package tr.com.prilato.bistinsight;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MarketRepository {
    /**
     * With one worker thread, load and history tasks never overlap, so latest is only read and
     * written inside those serial tasks.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * busy is set on the caller's thread and cleared on the worker, so a second load() before the
     * first finishes is dropped rather than queued. latest holds the last delivered snapshot,
     * fresh or cached, and serves as the next fallback. cookies may stay null, and then no cookie
     * header is sent.
     */
    final File cache; volatile boolean busy = false; volatile boolean closed = false; Snapshot latest; CookieManager cookies;
    MarketRepository(File directory) { cache = new File(directory, "market.json"); }
    static final String ENDPOINT = BuildConfig.MARKET_URL;
    static String read(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
        // The size check runs after each chunk of up to 8192 bytes is appended, so reading fails
        // as soon as the total passes 12 * 1024 * 1024 = 12,582,912 bytes.
        while ((count = input.read(buffer)) != -1) { bytes.write(buffer, 0, count); if (bytes.size() > 12 * 1024 * 1024) throw new IOException("Response too large"); }
        return bytes.toString("UTF-8");
    }
    /**
     * The default path lets the on-disk copy stand in when the network fails.
     */
    void load(Callback callback) { load(callback, true); }
    void load(Callback callback, boolean allowCacheFallback) {
        // Calls made while a load is running, or after close(), return without ever invoking the
        // callback.
        if (busy || closed) return; busy = true;
        executor.execute(() -> {
            Snapshot cached = latest;
            // The disk file is read only when nothing is in memory. A read or parse failure leaves
            // cached null, so the callback can receive a null snapshot with failed set.
            if (allowCacheFallback && cached == null && cache.isFile()) try (FileInputStream input = new FileInputStream(cache)) { cached = new Snapshot(read(input)); } catch (Exception ignored) {}
            HttpURLConnection connection = null; boolean stale;
            try {
                String body;
                connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                // Redirects are not followed, so a 3xx reply fails the status check below. Caches
                // are bypassed so each load reaches the server.
                connection.setConnectTimeout(15000); connection.setReadTimeout(20000); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache"); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("User-Agent", "AcmeAndroid/1.2");
                CookieManager manager = cookies;
                // Cookies stored for the endpoint URI are copied into request headers, with each
                // header's values joined by "; ".
                if (manager != null) for (Map.Entry<String, List<String>> entry : manager.get(new URI(ENDPOINT), Collections.emptyMap()).entrySet()) connection.setRequestProperty(entry.getKey(), TextUtils.join("; ", entry.getValue()));
                // Any status other than 200 jumps to the catch, which marks the result stale and
                // keeps the previous snapshot.
                if (connection.getResponseCode() != 200) throw new IOException("Source unavailable");
                try (InputStream input = connection.getInputStream()) { body = read(input); }
                // Parsing happens before the disk write, so a body that fails Snapshot's checks
                // never replaces market.json.
                cached = new Snapshot(body);
                // Snapshots tied to a signed-in viewer are not kept on disk
                if (cached.viewerId != 0) cache.delete();
                else {
                    // The body is written to a temp file and synced before the rename, so an
                    // interrupted write leaves the older market.json untouched. If the rename
                    // fails, the temp file is removed.
                    File target = new File(cache.getParentFile(), "market.tmp");
                    try (FileOutputStream output = new FileOutputStream(target)) { output.write(body.getBytes("UTF-8")); output.getFD().sync(); }
                    if (!target.renameTo(cache)) target.delete();
                }
                stale = false;
            } catch (Exception error) {
                Log.w("XCMarket", error.getClass().getSimpleName() + ": " + error.getMessage());
                stale = true;
            } finally { if (connection != null) connection.disconnect(); }
            // busy is cleared before the post, so a new load can be started from inside the
            // callback. On failure the result is whatever cached held: the in-memory snapshot, the
            // disk copy, or null.
            latest = cached; busy = false; Snapshot result = cached; boolean failed = stale;
            main.post(() -> { if (!closed) callback.result(result, failed); });
        });
    }
    void close() { closed = true; executor.shutdownNow(); main.removeCallbacksAndMessages(null); }
    /**
     * Result arrays come back empty when the request or parsing fails, and the last callback
     * argument tells the caller which happened.
     */
    void history(String coinId, int days, HistoryCallback callback) {
        if (closed) return;
        executor.execute(() -> {
            // fileSafe turns '/' and '.' into '_', so the file name stays a single path segment
            // inside the cache directory.
            File historyCache = new File(cache.getParentFile(), "history-" + fileSafe(coinId) + "-" + days + ".json");
            String body = null; boolean failed = true;
            HttpURLConnection connection = null;
            try {
                // Everything after the endpoint's last slash is replaced. For example, an endpoint
                // ending in /api/market.php becomes /api/history.php?policy=2&coin=...&days=...,
                // with the id URL-encoded.
                String historyEndpoint = ENDPOINT.substring(0, ENDPOINT.lastIndexOf('/')) + "/history.php?policy=2&coin=" + URLEncoder.encode(coinId, "UTF-8") + "&days=" + days;
                connection = (HttpURLConnection) new URL(historyEndpoint).openConnection();
                connection.setConnectTimeout(15000); connection.setReadTimeout(15000); connection.setInstanceFollowRedirects(false);
                CookieManager manager = cookies;
                if (manager != null) for (Map.Entry<String, List<String>> entry : manager.get(connection.getURL().toURI(), Collections.emptyMap()).entrySet()) connection.setRequestProperty(entry.getKey(), TextUtils.join("; ", entry.getValue()));
                if (connection.getResponseCode() != 200) throw new IOException("History unavailable");
                try (InputStream input = connection.getInputStream()) { body = read(input); }
                // This confirms the body has a "points" array before failed is cleared. A body
                // without one lands in the catch and is reported as failed.
                new JSONObject(body).getJSONArray("points");
                historyCache.delete(); failed = false;
            } catch (Exception ignored) { historyCache.delete(); }
            finally { if (connection != null) connection.disconnect(); }
            // The body is parsed again here. If it is null or malformed, the exception is
            // swallowed and empty values and timestamps are delivered.
            double[] values = new double[0]; String firstAt = "", lastAt = "";
            try { JSONArray points = new JSONObject(body).getJSONArray("points"); values = new double[points.length()];
                for (int index = 0; index < values.length; index++) values[index] = points.getJSONObject(index).getDouble("price");
                // first and last take the "at" strings of the first and last point, and are set
                // only when at least one point exists.
                if (values.length > 0) { firstAt = points.getJSONObject(0).getString("at"); lastAt = points.getJSONObject(values.length - 1).getString("at"); }
            } catch (Exception ignored) {}
            double[] result = values; String first = firstAt, last = lastAt; boolean errored = failed;
            main.post(() -> { if (!closed) callback.result(result, first, last, errored); });
        });
    }
    /**
     * Every character other than ASCII letters, digits and hyphen becomes an underscore, for
     * example "usd.coin/x" becomes "usd_coin_x".
     */
    static String fileSafe(String value) { return value.replaceAll("[^a-zA-Z0-9-]", "_"); }
    interface HistoryCallback { void result(double[] values, String first, String last, boolean failed); }
    interface Callback { void result(Snapshot snapshot, boolean failed); }
    /**
     * The constructor throws JSONException on anything it rejects, so any Snapshot that exists has
     * passed every check below.
     */
    static final class Snapshot {
        final long viewerId; final boolean relativeAllowed; final int tierId; final int stockLimit; final int universeCount; final String expires; final String sourceStatus; final String priceKind; final String updated;
        final List<Coin> coins = new ArrayList<>();
        Snapshot(String body) throws JSONException {
            JSONObject root = new JSONObject(body);
            // viewerId is 0 when there is no access object or no viewer_id. load() treats 0 as no
            // viewer and writes the body to disk.
            JSONObject access = root.optJSONObject("access"); viewerId = access == null ? 0L : access.optLong("viewer_id"); relativeAllowed = access != null && access.optBoolean("relative_score");
            // The response is rejected unless the access object exists with market_access_version
            // 2 and access_scope_version 3.
            if (access == null || access.optInt("market_access_version") != 2 || access.optInt("access_scope_version") != 3) throw new JSONException("Old access policy");
            // Absent fields fall back to tier 1, stock limit 5, universe 500 and empty strings.
            // updated_at is required and throws if missing.
            tierId = access.optInt("tier_id", 1); stockLimit = access.optInt("stock_limit", 5); universeCount = root.optInt("universe_count", 500); expires = root.optString("demo_expires_on", ""); sourceStatus = root.optString("status", ""); priceKind = root.optString("price_kind", ""); updated = root.getString("updated_at");
            JSONArray array = root.getJSONArray("coins"); if (array.length() > 500) throw new JSONException("Invalid universe");
            // Ids must be unique. The first repeated id aborts the whole parse, after the
            // 500-entry limit above has already been checked.
            Set<String> ids = new HashSet<>(); for (int index = 0; index < array.length(); index++) { Coin coin = new Coin(array.getJSONObject(index)); if (!ids.add(coin.id)) throw new JSONException("Duplicate asset"); coins.add(coin); }
        }
    }
}
