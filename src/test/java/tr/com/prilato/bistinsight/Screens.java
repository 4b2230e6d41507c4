package tr.com.prilato.bistinsight;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: start the app as the launcher does, wait for the server's answers, and find views by their words. */
final class Screens {
    static ActivityController<MainActivity> launch() {
        AndroidKeyStoreProvider.install();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** A started app whose first market load has ended. */
    static MainActivity start() { MainActivity activity = launch().get(); awaitMarket(activity); return activity; }

    /** Waits until the running market load has ended and its result is on the screen: busy clears before the result is posted. */
    static void awaitMarket(MainActivity activity) {
        await(() -> !activity.market.busy);
        try { activity.market.executor.submit(() -> {}).get(); } catch (Exception error) { throw new AssertionError(error); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }

    static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** The shown view of this kind whose words (a field's: its description) are these, buttons first, the last of them. */
    static TextView find(View root, String words, Class<?> kind) {
        TextView found = null;
        for (TextView view : texts(root, new ArrayList<>())) if (kind.isInstance(view) && view.isShown() && words.equals(String.valueOf(view instanceof EditText ? view.getContentDescription() : view.getText()))) found = view;
        return found == null && kind == Button.class ? find(root, words, TextView.class) : found;
    }
    static TextView find(Activity activity, String words) { return find(activity.getWindow().getDecorView(), words, Button.class); }
    static boolean shows(Activity activity, String words) {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) if (view.isShown() && view.getText().toString().contains(words)) return true;
        return false;
    }
    static void click(Activity activity, String words) { TextView view = find(activity, words); assertNotNull(words, view); view.performClick(); }
    static void type(Activity activity, String field, String words) { TextView view = find(activity.getWindow().getDecorView(), field, EditText.class); assertNotNull(field, view); view.setText(words); }

    /** The symbols of the market rows, top to bottom; a favourite starts with a star. */
    static List<String> rows(MainActivity activity) {
        List<String> symbols = new ArrayList<>();
        for (int i = 0; i < activity.content.getChildCount(); i++) {
            View row = activity.content.getChildAt(i);
            if (row instanceof LinearLayout && ((LinearLayout) row).getChildAt(0) instanceof LinearLayout)
                symbols.add(((TextView) ((LinearLayout) ((LinearLayout) row).getChildAt(0)).getChildAt(0)).getText().toString());
        }
        return symbols;
    }

    static void signIn(MainActivity activity, String email, String password) {
        if (find(activity, "Sign in") == null) click(activity, "Account");
        type(activity, "E-mail", email); type(activity, "Password", password); click(activity, "Sign in");
        String before = activity.message;
        await(() -> !activity.message.equals(before)); awaitMarket(activity);
    }

    /** Asks the server whether a push for this token and announcement would be shown, as the push service asks it. */
    static JSONObject pushStatus(String token, String campaign) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.ACCOUNT_URL.replace("member-api.php", "push-status.php")).openConnection();
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) { out.write(new JSONObject().put("token", token).put("campaign_id", campaign).toString().getBytes("UTF-8")); }
        try (InputStream in = connection.getInputStream()) { return new JSONObject(MarketRepository.read(in)); }
    }

    /** Runs the action with the network down: every https connection fails until it returns. */
    static void offline(Runnable action) {
        SSLSocketFactory normal = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactory() {
            // The connection's plain socket is closed too, so that no half-open connection holds a server thread.
            @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { s.close(); throw new IOException("offline"); }
            @Override public Socket createSocket(String host, int port) throws IOException { throw new IOException("offline"); }
            @Override public Socket createSocket(String host, int port, java.net.InetAddress local, int localPort) throws IOException { throw new IOException("offline"); }
            @Override public Socket createSocket(java.net.InetAddress host, int port) throws IOException { throw new IOException("offline"); }
            @Override public Socket createSocket(java.net.InetAddress host, int port, java.net.InetAddress local, int localPort) throws IOException { throw new IOException("offline"); }
            @Override public String[] getDefaultCipherSuites() { return new String[0]; }
            @Override public String[] getSupportedCipherSuites() { return new String[0]; }
        });
        try { action.run(); } finally { HttpsURLConnection.setDefaultSSLSocketFactory(normal); }
    }
}
