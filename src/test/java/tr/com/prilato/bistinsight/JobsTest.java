package tr.com.prilato.bistinsight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.prilato.bistinsight.Screens.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.widget.TextView;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job (../shared/jobs.md), started from the launcher as a user starts, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    @Test public void marketListShowsTheAnonymousSnapshotAndFallsBackToTheSavedOne() {
        ActivityController<MainActivity> first = launch(); MainActivity activity = first.get();
        awaitMarket(activity);
        assertEquals(Arrays.asList("GARAN", "KCHOL", "THYAO", "TUPRS", "BIMAS"), rows(activity));
        assertTrue(shows(activity, "delayed 15 min · open"));
        assertTrue(shows(activity, "5 of 8 stocks shown"));
        SparkView spark = (SparkView) ((android.widget.LinearLayout) activity.content.getChildAt(0)).getChildAt(1);
        assertEquals(7, spark.prices.length);
        click(activity, "Refresh"); awaitMarket(activity);
        assertEquals(5, rows(activity).size());
        first.pause().stop().destroy();
        offline(() -> {
            MainActivity again = start();
            assertEquals(5, rows(again).size());
            assertTrue(shows(again, "Could not refresh: showing the last saved prices."));
        });
    }

    @Test public void sortOffersRelativeScoreOnlyWhereTheTierAllowsIt() {
        MainActivity activity = start();
        assertNull(find(activity, "Relative score"));
        click(activity, "24 h change");
        List<String> byChange = rows(activity);
        for (int i = 1; i < byChange.size(); i++) assertTrue(change(activity, byChange.get(i - 1)) >= change(activity, byChange.get(i)));
        signIn(activity, "ayse@example.com", "ayse-pass-1");
        click(activity, "Relative score");
        assertEquals(Arrays.asList("THYAO", "★ ASELS", "TUPRS", "★ GARAN", "KCHOL", "BIMAS", "EREGL", "SISE"), rows(activity));
        signOut(activity);
    }

    static double change(MainActivity activity, String symbol) {
        for (Coin coin : activity.snapshot.coins) if (coin.symbol.equals(symbol)) return coin.sortValue("price_change_percentage_24h");
        throw new AssertionError(symbol);
    }

    @Test public void priceHistoryShowsSevenOrThirtyDaysOrTheUnavailableText() {
        MainActivity activity = start();
        activity.content.getChildAt(0).performClick();
        await(() -> !shows(activity, "Loading…"));
        SparkView chart = (SparkView) activity.content.getChildAt(3);
        assertEquals(7, chart.prices.length);
        assertTrue(shows(activity, java.time.LocalDate.now().minusDays(6) + " – " + java.time.LocalDate.now()));
        click(activity, "30 days"); await(() -> !shows(activity, "Loading…"));
        assertEquals(30, ((SparkView) activity.content.getChildAt(3)).prices.length);
        offline(() -> { click(activity, "7 days"); await(() -> !shows(activity, "Loading…")); });
        assertTrue(shows(activity, "Data is unavailable right now."));
        click(activity, "‹ Back");
        assertEquals(5, rows(activity).size());
    }

    @Test public void memberSignsInKeepsTheSessionAcrossRestartsAndSignsOut() {
        ActivityController<MainActivity> first = launch(); MainActivity activity = first.get();
        awaitMarket(activity);
        signIn(activity, "ayse@example.com", "wrong-password");
        assertNull(activity.account.member());
        assertTrue(shows(activity, "Wrong e-mail or password."));
        signIn(activity, "ayse@example.com", "ayse-pass-1");
        assertEquals("Ayşe Yılmaz", activity.who.getText().toString());
        assertEquals(1, activity.snapshot.viewerId);
        assertEquals(8, rows(activity).size());
        assertTrue(rows(activity).contains("★ ASELS"));
        first.pause().stop().destroy();
        MainActivity again = launch().get();
        assertEquals("Ayşe Yılmaz", again.who.getText().toString());
        await(() -> again.account.last.has("csrf")); awaitMarket(again);
        assertEquals("Ayşe Yılmaz", again.who.getText().toString());
        assertEquals(1, again.snapshot.viewerId);
        signOut(again);
        assertEquals("", again.who.getText().toString());
        assertEquals(0, again.snapshot.viewerId);
        assertEquals(5, rows(again).size());
    }

    static void signOut(MainActivity activity) {
        if (find(activity, "Sign out") == null) click(activity, "Account");
        click(activity, "Sign out"); await(() -> activity.account.member() == null && activity.snapshot.viewerId == 0); awaitMarket(activity);
    }

    @Test public void pushRegistrationAsksForThePermissionRegistersAndUnregisters() throws Exception {
        MainActivity activity = start();
        signIn(activity, "ayse@example.com", "ayse-pass-1");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("", PushClient.prefs(activity).getString("registered", ""));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(731, new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { 0 });
        await(() -> !PushClient.prefs(activity).getString("registered", "").isEmpty());
        String token = PushClient.prefs(activity).getString("token", "");
        JSONObject status = pushStatus(token, "welcome-tr");
        assertTrue(status.getBoolean("allowed"));
        assertEquals("1", status.getString("user_id"));
        assertEquals("tr", status.getString("language"));
        signOut(activity);
        assertFalse(pushStatus(token, "welcome-tr").getBoolean("allowed"));
    }

    @Test public void pushMessagesAreShownOnlyWhenConfirmedAndNewTokensRegisterAgain() throws Exception {
        MainActivity activity = start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        signIn(activity, "ayse@example.com", "ayse-pass-1");
        await(() -> !PushClient.prefs(activity).getString("registered", "").isEmpty());
        CxcMessagingService service = Robolectric.setupService(CxcMessagingService.class);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        service.onMessageReceived(new RemoteMessage(Map.of("campaign_id", "welcome-tr", "user_id", "1", "language", "en", "title", "Merhaba", "body", "Hoş geldiniz")));
        service.onMessageReceived(new RemoteMessage(Map.of("campaign_id", "unknown", "user_id", "1", "language", "tr", "title", "Merhaba", "body", "Hoş geldiniz")));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        service.onMessageReceived(new RemoteMessage(Map.of("campaign_id", "welcome-tr", "user_id", "1", "language", "tr", "title", "Merhaba", "body", "Hoş geldiniz")));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Intent opened = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        service.onNewToken("renewed-token");
        await(() -> { try { return pushStatus("renewed-token", "welcome-tr").getBoolean("allowed"); } catch (Exception error) { throw new AssertionError(error); } });
        signOut(activity);
    }

    @Test public void contactFormLoadsWithTheMembersCookiesAndSendsOtherLinksOut() {
        MainActivity activity = start();
        signIn(activity, "deniz@example.com", "deniz-pass-1");
        assertTrue(shows(activity, "Demo until 2099-12-31"));
        click(activity, "Contact");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        signOut(activity);
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        assertEquals(BuildConfig.CONTACT_URL + "?app=1&lang=en", shadowOf(contact.web).getLastLoadedUrl());
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(contact.url).contains("CXCSESSID="));
        assertFalse(shouldOverride(contact, BuildConfig.CONTACT_URL + "?sent=1"));
        assertTrue(shouldOverride(contact, "https://elsewhere.example/contact.php"));
        Intent out = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("elsewhere.example", out.getData().getHost());
        shadowOf(contact.web).getWebViewClient().onReceivedError(contact.web, request(BuildConfig.CONTACT_URL), new android.webkit.WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host lookup"; }
        });
        assertTrue(shows(contact, "The contact form could not be opened."));
    }

    static boolean shouldOverride(ContactActivity contact, String url) { return shadowOf(contact.web).getWebViewClient().shouldOverrideUrlLoading(contact.web, request(url)); }
    static android.webkit.WebResourceRequest request(String url) {
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void adminLogsInSearchesEditsSetsTiersAndLogsOut() {
        MainActivity activity = start();
        click(activity, "Admin");
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        type(admin, "Password", "wrong-password"); click(admin, "Sign in"); await(() -> shows(admin, "Wrong e-mail or password."));
        assertFalse(admin.authenticated);
        assertNotNull(find(admin.getWindow().getDecorView(), "Password", android.widget.EditText.class));
        type(admin, "Password", "admin-pass-1"); click(admin, "Sign in"); await(() -> !admin.busy && admin.members.length() == 20);
        click(admin, "Show more"); await(() -> !admin.busy && admin.members.length() == 25);
        assertNull(find(admin, "Show more"));
        search(admin, "DENIZ");
        edit(admin, "deniz.kaya@example.com");
        assertEquals(3, admin.members.optJSONObject(0).optInt("id"));
        tier(admin, 3);
        search(admin, "deniz");
        assertEquals(4, admin.members.optJSONObject(0).optInt("tier_id"));
        tier(admin, 1); edit(admin, "deniz@example.com");
        click(admin, "Change password");
        type(admin, "Current password", "admin-pass-1"); type(admin, "New password", "admin-pass-22"); type(admin, "Confirm new password", "admin-pass-23");
        click(admin, "Change password"); await(() -> !admin.busy);
        assertTrue(shows(admin, "The new passwords do not match."));
        click(admin, "‹ Admin"); click(admin, "Log out of admin"); await(() -> !admin.busy);
        assertFalse(admin.authenticated);
        assertNotNull(find(admin, "Sign in"));
    }

    static void search(AdminActivity admin, String words) { type(admin, "Search by name or e-mail", words); click(admin, "Search"); await(() -> !admin.busy && admin.members.length() == 1); }
    static void edit(AdminActivity admin, String email) {
        click(admin, "Edit member"); type(admin, "E-mail", email); click(admin, "Save changes"); await(() -> !admin.busy);
        assertTrue(shows(admin, "Saved."));
        search(admin, email.substring(0, email.indexOf('@')));
    }
    static void tier(AdminActivity admin, int choice) {
        click(admin, "Edit member"); click(admin, "Membership level");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(choice); dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); await(() -> !admin.busy);
        assertTrue(shows(admin, "Saved."));
        click(admin, "‹ Members");
    }

    @Test public void selfUpdateOffersDownloadsChecksSignersAndInstallsThroughTheContentUri() throws Exception {
        MainActivity activity = start();
        // The host's part: Robolectric's package manager can't read an APK's signers.
        File release = new File("target/downloads/bistinsight-13.apk");
        PackageManager manager = activity.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(release.getPath(), 0);
        Signature signer;
        try (JarFile jar = new JarFile(release)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
            signer = new Signature(entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded());
        }
        archive.signingInfo = signing(signer);
        for (String name : new String[] { "candidate.apk", "app.apk" }) shadowOf(manager).setPackageArchiveInfo(new File(activity.getCacheDir(), "updates/" + name).getPath(), archive);
        shadowOf(manager).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing(signer);
        // The automatic check on start offers 13; "Later" silences it for the automatic check.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(find(offer.getWindow().getDecorView(), "1.0.12 · 0.0 MB\nservice.example", TextView.class));
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SharedPreferences prefs = activity.getSharedPreferences("app_updates", 0);
        await(() -> prefs.contains("later_code"));
        // While the automatic check is still marked busy, a check does nothing: check until it has run.
        prefs.edit().remove("checked").apply();
        await(() -> { if (!prefs.contains("checked")) activity.updater.check(false); return prefs.contains("checked"); });
        Thread.sleep(200); await(() -> true);
        assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());
        // A manual check offers it again; the download passes every check and asks for the unknown-sources grant.
        download(activity);
        assertNotNull(find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Allow installs from this app to update it.", TextView.class));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); await(() -> true);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(730, settings.requestCode);
        shadowOf(manager).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://tr.com.prilato.bistinsight.updates/app.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Robolectric.setupContentProvider(UpdateFileProvider.class, "tr.com.prilato.bistinsight.updates");
        try (InputStream served = activity.getContentResolver().openInputStream(install.getData())) { assertArrayEquals(Files.readAllBytes(release.toPath()), served.readAllBytes()); }
        // The same release signed by another key than the installed app's is refused.
        shadowOf(manager).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing(new Signature(new byte[] { 1, 2, 3 }));
        shadowOf(activity).clearNextStartedActivities();
        download(activity);
        assertEquals("The update could not be downloaded.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void storeInstallOpensTheStorePageInsteadOfSelfUpdating() {
        MainActivity activity = start();
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, "com.android.vending");
        await(() -> { click(activity, "App update"); return shadowOf(activity).peekNextStartedActivity() != null; });
        assertEquals("https://play.google.com/store/apps/details?id=tr.com.prilato.bistinsight", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    static SigningInfo signing(Signature signer) { SigningInfo info = new SigningInfo(); shadowOf(info).setSignatures(new Signature[] { signer }); return info; }
    static void download(MainActivity activity) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A tap while the automatic check still runs does nothing, as for a user: tap until it answers.
        ShadowToast.reset(); await(() -> { if (ShadowToast.shownToastCount() == 0) click(activity, "App update"); return ShadowToast.shownToastCount() > 0; });
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Wait for what the user sees at the end: the unknown-sources dialog, or the failure toast.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "The update could not be downloaded.".equals(ShadowToast.getTextOfLatestToast())
            || find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Allow installs from this app to update it.", TextView.class) != null);
    }

    @Config(qualifiers = "tr-night")
    @Test public void turkishDeviceGetsTurkishWordsAndTheDarkThemeOnEveryScreen() {
        MainActivity activity = start();
        assertTrue(activity.dark);
        assertTrue(shows(activity, "8 hisseden 5 tanesi gösteriliyor"));
        click(activity, "Yönetim");
        Intent admin = shadowOf(activity).getNextStartedActivity();
        assertEquals("tr", admin.getStringExtra("language"));
        assertTrue(admin.getBooleanExtra("dark", false));
    }

    @Config(qualifiers = "de")
    @Test public void unlistedLanguageGetsEnglish() {
        MainActivity activity = start();
        assertNotNull(find(activity, "Refresh"));
        assertEquals("en", activity.language);
    }
}
