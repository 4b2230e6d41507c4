/*
 * Shows a contact form page in a WebView under a bar with back and reload buttons, localised and
 * themed from intent extras. onCreate reads the language, dark flag, text scale and a cookie list
 * from the launching intent, builds the layout and keeps main-frame navigation on the contact
 * URL's host and path. It clears two session cookies, installs the handed-off ones and only then
 * calls loadForm, so the request carries them. Main-frame load errors and any certificate error
 * show the notice text, and onDestroy tears the WebView down.
 */
package tr.com.prilato.bistinsight;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public final class ContactActivity extends Activity {
    WebView web;
    TextView notice;
    String url;
    JSONObject words;
    /**
     * Text and background colours start as the light theme and are replaced in onCreate when the
     * dark extra is set, so they must be read only after that point.
     */
    int ink = 0xff172334, paper = 0xfff4f6f9;

    /**
     * Returns the key itself when it is missing from the table, including when the asset failed to
     * load and words stayed empty.
     */
    String translate(String key) { return words.optString(key, key); }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        String language = getIntent().getStringExtra("language");
        // A language not listed in MainActivity.LANGS falls back to "en", which also limits the
        // asset path below to listed names.
        if (!Arrays.asList(MainActivity.LANGS).contains(language)) language = "en";
        // An empty table is set first so translate still works if opening or parsing the asset
        // throws.
        words = new JSONObject();
        try (InputStream input = getAssets().open("lang/" + language + ".json")) {
            words = new JSONObject(MarketRepository.read(input));
        } catch (Exception ignored) {}
        boolean dark = getIntent().getBooleanExtra("dark", false);
        if (dark) { ink = 0xffedf1ff; paper = 0xff101727; }
        // For example, language "tr" with dark set gives CONTACT_URL +
        // "?app=1&lang=tr&theme=dark"; this same string keys the cookies set below.
        url = BuildConfig.CONTACT_URL + "?app=1&lang=" + language + (dark ? "&theme=dark" : "");
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(paper);
        setContentView(view);
        // Pad the layout by the system window insets so content clears the system bars.
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            target.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Asks for an inset pass so the listener above runs for the first layout.
        view.requestApplyInsets();
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button close = new Button(this);
        close.setText("\u2039");
        close.setContentDescription(translate("back"));
        close.setOnClickListener(value -> finish());
        bar.addView(close);
        TextView title = new TextView(this);
        title.setText(translate("contact_title"));
        title.setTextColor(ink);
        title.setTextSize(20);
        // Width 0 with weight 1 lets the title take all width left between the two buttons.
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        Button reload = new Button(this);
        reload.setText("\u21bb");
        reload.setOnClickListener(value -> web.reload());
        bar.addView(reload);
        view.addView(bar);
        notice = new TextView(this);
        notice.setTextColor(0xff9a3c4e);
        notice.setTextSize(15);
        notice.setVisibility(View.GONE);
        view.addView(notice);
        web = new WebView(this);
        // Full width, and height 0 with weight 1, so the WebView fills whatever height the bar and
        // notice leave.
        view.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // A textScale of 1.3 gives a text zoom of 130; a missing extra gives 100.
        settings.setTextZoom(Math.round(getIntent().getFloatExtra("textScale", 1.0f) * 100));
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are left to the WebView.
                if (!request.isForMainFrame()) return false;
                Uri target = request.getUrl(), contact = Uri.parse(BuildConfig.CONTACT_URL);
                // Only https to the host and path of CONTACT_URL stays in place. Every other
                // main-frame link goes to another app, or is dropped when no app accepts it.
                if ("https".equals(target.getScheme()) && contact.getHost().equals(target.getHost())
                        && contact.getPath().equals(target.getPath())) return false;
                // mailto links use ACTION_SENDTO so a mail app handles them, and all others use
                // ACTION_VIEW; the exception thrown when no app accepts the intent is swallowed.
                try { startActivity(new Intent("mailto".equals(target.getScheme()) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, target)); } catch (Exception ignored) {}
                return true;
            }

            // HTTP error responses leave the notice hidden; only onReceivedError and
            // onReceivedSslError show it.
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {}

            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses the certificate, so the page does not load and the notice is
                // shown instead.
                handler.cancel();
                notice.setText(translate("contact_open_error"));
                notice.setVisibility(View.VISIBLE);
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    notice.setText(translate("contact_open_error"));
                    notice.setVisibility(View.VISIBLE);
                }
            }
        });
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(web, true);
        // Clear earlier session cookies before installing the handed-off ones.
        cookies.setCookie(url, "CXCSESSID=; Path=/; Secure; HttpOnly; Max-Age=0");
        cookies.setCookie(url, "cxc_remember=; Path=/; Secure; HttpOnly; Max-Age=0");
        // Each entry is a complete cookie string, set on url as given.
        ArrayList<String> handoff = getIntent().getStringArrayListExtra("cookies");
        // Load the form once the last cookie has been stored.
        if (handoff == null || handoff.isEmpty()) { cookies.flush(); loadForm(); }
        else for (int index = 0; index < handoff.size(); index++) {
            // Only the final entry's callback flushes and loads: with three cookies, the callbacks
            // for indices 0 and 1 do nothing and index 2 calls loadForm.
            boolean last = index == handoff.size() - 1;
            String value = handoff.get(index);
            cookies.setCookie(url, value, stored -> { if (last) { cookies.flush(); loadForm(); }});
        }
        // From API 33 a back gesture goes through OnBackInvokedDispatcher and finishes the
        // activity.
        if (Build.VERSION.SDK_INT >= 33) modernBack();
    }

    @android.annotation.TargetApi(33)
    void modernBack() {
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::finish);
    }

    void loadForm() { web.loadUrl(url); }

    @Override protected void onDestroy() {
        // The null check covers an onCreate that failed before the WebView was created.
        if (web != null) { web.stopLoading(); web.destroy(); }
        super.onDestroy();
    }
}
