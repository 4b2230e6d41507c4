/*
 * Checks a JSON release manifest for a newer build of the app, offers it in a dialog, then
 * downloads, verifies and hands the APK to the system installer. check fetches the manifest on the
 * single worker thread, parses it into a Release and posts offer to the UI thread. The offer's
 * download button starts download, which streams the file into a cache candidate, checks its size,
 * SHA-256, package name, version code and signers, renames it to app.apk and calls install. The
 * verified Release stays in pending so permissionResult can resume install once the install
 * permission is granted. close stops the worker, and the closed flag makes later UI callbacks do
 * nothing.
 */
package tr.com.prilato.bistinsight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * Manifest entry that has passed validation: the constructor throws IOException on any
     * out-of-range field. A Release therefore holds a positive code, a version of at most 40
     * characters, a 64-digit lowercase hex hash and a size from 1 byte to 100 MiB.
     */
    static final class Release {
        final int code; final String version, hash; final long bytes; final URL url;
        Release(JSONObject value, String packageName, URL source) throws Exception {
            code = value.getInt("version_code"); version = value.getString("version");
            hash = value.getString("sha256").toLowerCase(Locale.ROOT); bytes = value.getLong("bytes");
            String file = value.getString("file");
            if (!packageName.equals(value.getString("package")) || code <= 0 || version.length() > 40
                || !hash.matches("[0-9a-f]{64}") || bytes < 1 || bytes > 100L * 1048576L
                || !file.matches("/downloads/[A-Za-z0-9_.-]+\\.apk")) throw new IOException("Invalid release");
            // Only the path comes from the manifest; protocol, host and port are copied from the
            // manifest URL, so the APK is fetched from the same origin. The file pattern allows no
            // slash after /downloads/, so /downloads/app_1.2.apk passes but /downloads/x/y.apk
            // fails.
            url = new URL(source.getProtocol(), source.getHost(), source.getPort(), file);
        }
    }
    /**
     * Static and guarded by the AppUpdater.class lock, so only one download runs per process even
     * across AppUpdater instances.
     */
    private static boolean downloading;
    private final MainActivity activity;
    private final SharedPreferences prefs;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * closed is set by close and read on the worker thread; busy blocks overlapping checks and is
     * cleared in the worker's finally block.
     */
    private volatile boolean closed, busy;
    /**
     * Last dialog shown, used to avoid stacking offers and dismissed by close.
     */
    private AlertDialog dialog;
    private Release pending;

    AppUpdater(MainActivity owner) {
        activity = owner; prefs = owner.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
    }

    /**
     * True only when the recorded installer is the Play store app. API 30+ asks
     * getInstallSourceInfo, older versions ask getInstallerPackageName, and any exception counts
     * as not a store install.
     */
    private boolean storeInstall() {
        try {
            PackageManager manager = activity.getPackageManager();
            String origin = Build.VERSION.SDK_INT >= 30 ? manager.getInstallSourceInfo(activity.getPackageName()).getInstallingPackageName()
                : manager.getInstallerPackageName(activity.getPackageName());
            return "com.android.vending".equals(origin);
        } catch (Exception error) { return false; }
    }

    /**
     * The state is checked when the action runs, not when it is posted, so callbacks queued before
     * close or before the activity finishes are dropped.
     */
    private void ui(Runnable action) {
        activity.runOnUiThread(() -> { if (!closed && !activity.isFinishing() && !activity.isDestroyed()) action.run(); });
    }

    private void toast(String key) { ui(() -> Toast.makeText(activity, activity.t(key), Toast.LENGTH_LONG).show()); }

    void check(boolean manual) {
        if (busy) return;
        if (storeInstall()) { // The store owns updates for Play-installed APKs.
            if (manual) activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            return;
        }
        // Automatic checks are skipped within six hours of the last stored "checked" time. That
        // time is written only after the manifest parses into a Release, so a failed check is
        // retried on the next automatic call.
        if (!manual && System.currentTimeMillis() - prefs.getLong("checked", 0) < 6L * 3600L * 1000L) return;
        busy = true; if (manual) toast("update_checking");
        worker.execute(() -> {
            try {
                URL source = new URL(BuildConfig.UPDATES_URL); HttpURLConnection connection = connect(source);
                JSONObject value;
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream sink = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[4096]; int count;
                    while ((count = input.read(chunk)) != -1) {
                        // The manifest is capped at 16384 bytes: with 15000 bytes buffered, a
                        // further 4096-byte chunk throws before it is written.
                        if (sink.size() + count > 16384) throw new IOException();
                        sink.write(chunk, 0, count);
                    }
                    value = new JSONObject(sink.toString("UTF-8"));
                } finally { connection.disconnect(); }
                Release release = new Release(value, activity.getPackageName(), source);
                prefs.edit().putLong("checked", System.currentTimeMillis()).apply();
                // An equal or older version code offers nothing.
                if (release.code <= BuildConfig.VERSION_CODE) { if (manual) toast("update_current"); return; }
                // "Later" snoozes only the same version code for 24 hours; a release with a
                // different code, or a manual check, ignores it.
                if (!manual && prefs.getInt("later_code", -1) == release.code
                    && System.currentTimeMillis() <= prefs.getLong("later_until", 0)) return;
                ui(() -> offer(release));
            } catch (Exception error) { if (manual) toast("update_check_failed"); }
            finally { busy = false; }
        });
    }

    /**
     * Accepts only HTTPS on the host of UPDATES_URL. Redirects are not followed, so a 3xx is a
     * non-200 response and fails. On success the caller owns the open connection and must
     * disconnect it.
     */
    private HttpURLConnection connect(URL source) throws IOException {
        URL official;
        try { official = new URL(BuildConfig.UPDATES_URL); }
        catch (Exception error) { throw new IOException(); }
        if (!"https".equals(source.getProtocol()) || !official.getHost().equals(source.getHost())) throw new IOException();
        HttpURLConnection connection = (HttpURLConnection) source.openConnection();
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000); connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect(); throw new IOException();
        }
        return connection;
    }

    private TextView label(String text) {
        TextView view = new TextView(activity); view.setText(text); view.setTextColor(activity.ink);
        view.setTextSize(16 * activity.textScale); view.setPadding(0, activity.dp(6), 0, activity.dp(8));
        return view;
    }

    private LinearLayout panel() {
        LinearLayout layout = activity.column(); layout.setPadding(activity.dp(24), activity.dp(12),
            activity.dp(24), activity.dp(12)); layout.setBackgroundColor(activity.card); return layout;
    }

    /**
     * The button lookups are null-checked because a dialog may not expose a button; styling is
     * applied after show().
     */
    private void show(AlertDialog value) {
        dialog = value; value.show();
        if (value.getWindow() != null) value.getWindow().setBackgroundDrawable(activity.background(activity.card, 16));
        for (int type : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
            if (value.getButton(type) != null) value.getButton(type).setTextColor(activity.accent);
    }

    private TextView title() {
        TextView view = label(activity.t("update_title")); view.setTextSize(20 * activity.textScale);
        view.setTypeface(null, Typeface.BOLD); view.setPadding(activity.dp(24), activity.dp(20), activity.dp(24), activity.dp(8));
        view.setBackgroundColor(activity.card); return view;
    }

    private void offer(Release release) {
        // An offer that is already visible is not duplicated.
        if (dialog != null && dialog.isShowing()) return;
        LinearLayout layout = panel();
        layout.addView(label(activity.t("update_available")));
        // Size is shown in MiB with one decimal in the activity's locale, e.g. 5242880 bytes
        // becomes "5.0 MB".
        layout.addView(label(release.version + " · " + String.format(activity.locale, "%.1f MB", release.bytes / 1048576.0)
            + "\n" + release.url.getHost()));
        AlertDialog value = new AlertDialog.Builder(activity).setCustomTitle(title()).setView(layout)
            .setPositiveButton(activity.t("update_download"), (d, i) -> download(release))
            .setNegativeButton(activity.t("update_later"), (d, i) -> prefs.edit()
                .putInt("later_code", release.code).putLong("later_until",
                    System.currentTimeMillis() + 24L * 3600L * 1000L).apply()).create();
        show(value);
    }

    private void download(Release release) {
        // A second tap while any download runs only shows a toast.
        synchronized (AppUpdater.class) { if (downloading) { toast("update_downloading"); return; } downloading = true; }
        LinearLayout layout = panel();
        TextView message = label(activity.t("update_downloading"));
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); layout.addView(message); layout.addView(progress);
        // Not cancelable, so only the worker's success or failure path dismisses it.
        AlertDialog value = new AlertDialog.Builder(activity).setCustomTitle(title()).setView(layout)
            .setCancelable(false).create(); show(value);
        worker.execute(() -> {
            File directory = new File(activity.getCacheDir(), "updates");
            // Bytes go to candidate.apk first, and app.apk is replaced only by a file that passed
            // every check.
            File candidate = new File(directory, "candidate.apk"), stored = new File(directory, "app.apk");
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
                HttpURLConnection connection = connect(release.url); long copied = 0; int last = -1;
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(candidate)) {
                    byte[] chunk = new byte[32768]; int count;
                    while ((count = input.read(chunk)) != -1) {
                        // close sets closed and shutdownNow interrupts the worker; either one
                        // aborts the copy through the catch path.
                        if (closed || Thread.currentThread().isInterrupted()) throw new IOException();
                        // Receiving more than the declared size aborts at once instead of reading
                        // on.
                        copied += count; if (copied > release.bytes) throw new IOException();
                        output.write(chunk, 0, count); digest.update(chunk, 0, count);
                        // E.g. 2500000 of 10000000 bytes gives 25. A UI post is made only when the
                        // whole percent changes, so there are at most 101 posts.
                        int percent = (int) (copied * 100 / release.bytes);
                        if (percent != last) { last = percent; ui(() -> progress.setProgress(percent)); }
                    }
                } finally { connection.disconnect(); }
                if (copied != release.bytes || !hex(digest.digest()).equals(release.hash)
                    || !validArchive(candidate, release)) throw new IOException();
                if (stored.exists() && !stored.delete()) throw new IOException();
                if (!candidate.renameTo(stored)) throw new IOException();
                // pending is set on the worker thread before install is posted to read it on the
                // UI thread.
                pending = release; ui(() -> { value.dismiss(); install(); });
            } catch (Exception error) {
                // Only the partial candidate is removed; an earlier app.apk is left as it was.
                candidate.delete();
                ui(() -> { value.dismiss(); Toast.makeText(activity, activity.t("update_download_failed"),
                    Toast.LENGTH_LONG).show(); });
            } finally { synchronized (AppUpdater.class) { downloading = false; } }
        });
    }

    /**
     * Two lowercase hex digits per byte; masking with 255 stops sign extension, so byte -1 becomes
     * "ff", matching the lowercased manifest hash.
     */
    private static String hex(byte[] data) {
        StringBuilder value = new StringBuilder();
        for (byte item : data) value.append(String.format(Locale.ROOT, "%02x", item & 255));
        return value.toString();
    }

    /**
     * Rejects an archive whose package name or version code differs from the release. It also
     * rejects one whose signer count differs from the installed app's or that has any signer whose
     * SHA-256 is not among the installed signers.
     */
    private boolean validArchive(File file, Release release) throws Exception {
        PackageManager manager = activity.getPackageManager(); int flags = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
        PackageInfo archive = manager.getPackageArchiveInfo(file.getPath(), flags);
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
            || (Build.VERSION.SDK_INT >= 28 ? archive.getLongVersionCode() : archive.versionCode) != release.code) return false;
        Signature[] old = Build.VERSION.SDK_INT >= 28 ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        Signature[] update = Build.VERSION.SDK_INT >= 28 ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        // Missing or empty signer arrays reject the archive, so an unsigned file cannot pass the
        // set check.
        if (old == null || update == null || old.length == 0 || old.length != update.length) return false;
        Set<String> signers = new HashSet<>();
        for (Signature signature : old) signers.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        for (Signature signature : update) if (!signers.contains(hex(MessageDigest.getInstance("SHA-256")
            .digest(signature.toByteArray())))) return false;
        return true;
    }

    /**
     * On API 26+ without the install permission, shows a dialog that opens the unknown-sources
     * settings page for this package, and permissionResult re-runs this method afterwards.
     */
    private void install() {
        if (pending == null) return;
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            LinearLayout layout = panel(); layout.addView(label(activity.t("update_permission")));
            show(new AlertDialog.Builder(activity).setCustomTitle(title()).setView(layout)
                .setPositiveButton(activity.t("update_settings"), (d, i) -> activity.startActivityForResult(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), 730))
                .setNegativeButton(activity.t("update_later"), (d, i) -> { }).create()); return;
        }
        try {
            // The cached file is checked again before launch, so a file changed since download is
            // not handed to the installer.
            if (!validArchive(new File(activity.getCacheDir(), "updates/app.apk"), pending)) throw new IOException();
            // The URI's authority is the package name plus ".updates", and the read-grant flag
            // lets the receiving installer open it.
            Uri stored = Uri.parse("content://" + activity.getPackageName() + ".updates/app.apk");
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(stored,
                "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception error) { toast("update_download_failed"); }
    }

    void permissionResult() {
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) toast("update_permission");
        else install();
    }

    /**
     * closed is set first so UI callbacks already queued by the worker become no-ops; shutdownNow
     * interrupts a running download.
     */
    void close() {
        closed = true; worker.shutdownNow(); if (dialog != null) dialog.dismiss();
    }
}
