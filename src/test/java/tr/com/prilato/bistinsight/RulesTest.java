package tr.com.prilato.bistinsight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on, without the server. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final String ACCESS = "\"access\":{\"market_access_version\":2,\"access_scope_version\":3}";

    static String snapshot(String access, String coins) { return "{\"updated_at\":\"2026-12-01T10:00:00Z\"," + access + ",\"coins\":[" + coins + "]}"; }

    @Test public void snapshotRefusesAnOldPolicyARepeatedIdAndTooManyEntries() throws Exception {
        MarketRepository.Snapshot plain = new MarketRepository.Snapshot(snapshot(ACCESS, "{\"id\":\"a\",\"name\":\"A\",\"symbol\":\"a\"}"));
        assertEquals(1, plain.tierId); assertEquals(5, plain.stockLimit); assertEquals(500, plain.universeCount); assertFalse(plain.relativeAllowed);
        assertThrows(JSONException.class, () -> new MarketRepository.Snapshot(snapshot(ACCESS.replace("\"market_access_version\":2", "\"market_access_version\":1"), "")));
        assertThrows(JSONException.class, () -> new MarketRepository.Snapshot(snapshot("\"x\":1", "")));
        assertThrows(JSONException.class, () -> new MarketRepository.Snapshot(snapshot(ACCESS, "{\"id\":\"a\",\"name\":\"A\",\"symbol\":\"a\"},{\"id\":\"a\",\"name\":\"B\",\"symbol\":\"b\"}")));
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 501; i++) many.append(i == 0 ? "" : ",").append("{\"id\":\"c").append(i).append("\",\"name\":\"C\",\"symbol\":\"c\"}");
        assertThrows(JSONException.class, () -> new MarketRepository.Snapshot(snapshot(ACCESS, many.toString())));
    }

    @Test public void coinReadsNumbersSortsMissingValuesLastAndDropsBadPoints() throws Exception {
        Locale device = Locale.getDefault(); Locale.setDefault(new Locale("tr"));
        try {
            Coin coin = new Coin(new JSONObject("{\"id\":\"x\",\"name\":\"X\",\"symbol\":\"thyi\",\"current_price\":\"12.5\",\"market_cap\":null,\"volume\":\"NaN\",\"relative_score\":{\"percentage\":61.5},"
                + "\"sparkline_in_7d\":{\"price\":[1,\"x\",null,2.5]}}"));
            assertEquals("THYI", coin.symbol);
            assertEquals(12.5, coin.number("current_price"), 0);
            assertNull(coin.number("market_cap")); assertNull(coin.number("volume")); assertNull(coin.number("missing"));
            assertEquals(61.5, coin.sortValue("relative_score"), 0);
            assertEquals(Double.NEGATIVE_INFINITY, coin.sortValue("market_cap"), 0);
            assertEquals(Double.NEGATIVE_INFINITY, new Coin(new JSONObject("{\"id\":\"y\",\"name\":\"Y\",\"symbol\":\"y\"}")).sortValue("relative_score"), 0);
            assertEquals(Double.NEGATIVE_INFINITY, new Coin(new JSONObject("{\"id\":\"z\",\"name\":\"Z\",\"symbol\":\"z\",\"relative_score\":{}}")).sortValue("relative_score"), 0);
            assertArrayEquals(new double[] { 1, 2.5 }, coin.prices(), 0);
        } finally { Locale.setDefault(device); }
    }

    @Test public void releaseIsTakenOnlyForThisPackageAWellFormedHashAndAFileUnderDownloads() throws Exception {
        URL source = new URL(BuildConfig.UPDATES_URL); String hash = "ab".repeat(32);
        JSONObject good = new JSONObject().put("package", BuildConfig.APPLICATION_ID).put("version_code", 13).put("version", "1.0.12").put("sha256", hash.toUpperCase(Locale.ROOT)).put("bytes", 10).put("file", "/downloads/app-13.apk");
        AppUpdater.Release release = new AppUpdater.Release(good, BuildConfig.APPLICATION_ID, source);
        assertEquals("https://service.example/downloads/app-13.apk", release.url.toString());
        assertEquals(hash, release.hash);
        for (String[] bad : new String[][] { { "package", "com.other" }, { "sha256", "abc" }, { "file", "/downloads/../app.apk" }, { "file", "https://elsewhere.example/downloads/app.apk" }, { "bytes", "0" } })
            assertThrows(bad[0], IOException.class, () -> new AppUpdater.Release(new JSONObject(good.toString()).put(bad[0], bad[1]), BuildConfig.APPLICATION_ID, source));
    }

    @Test public void updateFileProviderServesOnlyTheStoredInstallerReadOnly() throws Exception {
        UpdateFileProvider provider = Robolectric.setupContentProvider(UpdateFileProvider.class, "tr.com.prilato.bistinsight.updates");
        Uri uri = Uri.parse("content://tr.com.prilato.bistinsight.updates/app.apk");
        assertNull(provider.query(uri, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> provider.openFile(uri, "r"));
        File stored = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates/app.apk");
        stored.getParentFile().mkdirs(); Files.write(stored.toPath(), new byte[] { 1, 2, 3 });
        try (Cursor cursor = provider.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("app.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (Cursor cursor = provider.query(uri, new String[] { "other" }, null, null, null)) { assertTrue(cursor.moveToFirst()); assertTrue(cursor.isNull(0)); }
        assertNull(provider.query(Uri.parse("content://tr.com.prilato.bistinsight.updates/other.apk"), null, null, null, null));
        assertNull(provider.query(Uri.parse("content://elsewhere.updates/app.apk"), null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> provider.openFile(uri, "rw"));
        provider.openFile(uri, "r").close();
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(uri, new ContentValues()));
    }

    @Test public void pushSyncKeepsTheOptInWithoutPermissionAndClearsOnlyWhenTheMemberOptsOut() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        AccountClient client = new AccountClient(context, "en");
        client.last = new JSONObject("{\"member\":{\"id\":7,\"push_opt_in\":true,\"push_available\":true,\"message_language\":\"tr\"}}");
        PushClient.sync(context, client, false);
        assertFalse(PushClient.prefs(context).getBoolean("enabled", false));
        PushClient.sync(context, client, true);
        assertTrue(PushClient.prefs(context).getBoolean("enabled", false));
        assertEquals(7, PushClient.prefs(context).getLong("user", 0)); assertEquals("tr", PushClient.prefs(context).getString("language", ""));
        assertFalse(PushClient.prefs(context).contains("token"));
        PushClient.prefs(context).edit().putString("registered", "7:tr:old").apply();
        client.last = new JSONObject("{\"member\":{\"id\":7,\"push_opt_in\":false}}");
        PushClient.sync(context, client, true);
        assertFalse(PushClient.prefs(context).getBoolean("enabled", false));
        assertFalse(PushClient.prefs(context).contains("registered"));
        client.close();
    }
}
