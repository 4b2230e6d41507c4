/*
 * Builds an admin screen entirely in code: a password login, then a searchable, paged member list
 * with forms to edit a member's email, password or tier and to change the admin's own password.
 * Every server call goes through AdminClient.request and returns on the main thread to result,
 * which updates the authenticated flag and the status line. show rebuilds the whole view tree from
 * the fields authenticated, search, members and offset, so screen state lives in those fields
 * rather than in the views. While a request is out, busy makes every button built by button ignore
 * taps. Labels come from a per-language JSON asset and fall back to the key itself.
 */
package tr.com.prilato.bistinsight;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdminActivity extends Activity {
    AdminClient client; JSONObject words = new JSONObject(); String language;
    LinearLayout content; TextView status; boolean authenticated = false, busy = false, dark = false;
    /**
     * members collects every page loaded so far; offset is where the next page starts, and 0 means
     * there is no further page.
     */
    int ink, muted, paper, card, line; float scale; int offset = 0; String search = ""; JSONArray members = new JSONArray();

    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    String t(String key) { return words.optString(key, key); }
    LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Uses line for the border, so the colour fields must be set first, which onCreate does before
     * show.
     */
    GradientDrawable bg(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(12)); d.setStroke(dp(1), line); return d; }
    /**
     * The size is in sp multiplied by scale, e.g. 14 at scale 1.2 gives 16.8sp.
     */
    TextView text(String value, int dp) { TextView r = new TextView(this); r.setText(value); r.setTextColor(ink); r.setTextSize(dp * scale); r.setPadding(0, dp(8), 0, dp(8)); return r; }
    /**
     * The busy check stops a second tap from sending a request while one is still pending.
     */
    Button button(String text, final Runnable action) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(15 * scale); b.setMinHeight(dp(48)); b.setTextColor(ink); b.setBackground(bg(card)); b.setOnClickListener(v -> { if (!busy) action.run(); }); return b; }
    EditText field(LinearLayout parent, String label, boolean password, String value) {
        parent.addView(text(t(label), 14)); EditText e = new EditText(this); e.setSingleLine(true); e.setTextSize(17 * scale); e.setTextColor(ink); e.setHintTextColor(muted); e.setContentDescription(t(label));
        e.setInputType(password ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD : android.text.InputType.TYPE_CLASS_TEXT);
        // Stops the framework from restoring typed text, passwords included, when the activity is
        // recreated.
        e.setSaveEnabled(false);
        // The layout width -1 means match parent; the height is a fixed 52dp.
        e.setText(value); e.setPadding(dp(12), dp(8), dp(12), dp(8)); e.setBackground(bg(card)); parent.addView(e, new LinearLayout.LayoutParams(-1, dp(52))); return e;
    }
    @Override public void onCreate(Bundle s) {
        super.onCreate(s); language = getIntent().getStringExtra("language"); if (language == null) language = "en";
        dark = getIntent().getBooleanExtra("dark", false); scale = getIntent().getFloatExtra("textScale", 1f);
        // ARGB colours picked for dark or light mode; they must be set before any view is built.
        ink = dark ? 0xffedf1ff : 0xff172334; muted = dark ? 0xffb5bfd6 : 0xff59677a; paper = dark ? 0xff101727 : 0xfff4f6f9; card = dark ? 0xff1b253b : 0xffffffff; line = dark ? 0xff34415b : 0xffd5dce5;
        // Without the asset, words stays empty and t shows raw keys.
        try (InputStream in = getAssets().open("lang/" + language + ".json")) { words = new JSONObject(MarketRepository.read(in)); } catch (Exception ignored) {}
        // The login form is shown first, and the GET then tells result whether the session is
        // already authenticated.
        client = new AdminClient(language); show(); client.request(null, this::result);
    }
    void show() {
        LinearLayout root = column(); root.setPadding(dp(16),dp(12),dp(16),dp(12)); root.setBackgroundColor(paper);
        root.addView(button("‹ " + t("admin"), this::finish));
        // Zero height with weight 1 lets the scroll area fill the space below the back button.
        ScrollView scroll = new ScrollView(this); content = column(); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(-1,0,1));
        setContentView(root);
        // System bar insets are added to the base padding, so content stays clear of the status
        // and navigation bars.
        root.setOnApplyWindowInsetsListener((v, insets) -> { root.setPadding(dp(16)+insets.getSystemWindowInsetLeft(),dp(12)+insets.getSystemWindowInsetTop(),dp(16)+insets.getSystemWindowInsetRight(),dp(12)+insets.getSystemWindowInsetBottom()); return insets; });
        root.requestApplyInsets();
        getWindow().setStatusBarColor(paper); getWindow().setNavigationBarColor(Build.VERSION.SDK_INT < 26 ? 0xff172334 : paper);
        // View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR is valid from API 26.
        int v = dark ? 0 : android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; if (!dark && Build.VERSION.SDK_INT >= 26) v |= android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR; getWindow().getDecorView().setSystemUiVisibility(v);
        // The live region makes accessibility services announce status changes.
        status = text("", 14); status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE); content.addView(status);
        // The password field is cleared as soon as its text is copied into the request, and reload
        // true rebuilds the screen after a successful login.
        if (!authenticated) { final EditText password = field(content, "password", true, ""); content.addView(button(t("login"), () -> { JSONObject b = new JSONObject(); try { b.put("action","login"); b.put("password",password.getText().toString()); } catch (Exception ignored) {} password.setText(""); send(b, true); })); return; }
        content.addView(text(t("admin_members"), 23));
        final EditText query=field(content, "admin_member_search", false, search);
        // A new search restarts paging from an empty list.
        content.addView(button(t("search"), () -> { search=query.getText().toString(); offset=0; members=new JSONArray(); loadMembers(); }));
        for(int i=0;i<members.length();i++){JSONObject m=members.optJSONObject(i); LinearLayout row=column(); row.setPadding(dp(12),dp(10),dp(12),dp(14)); row.setBackground(bg(card)); row.addView(text(m.optString("name")+" · #"+m.optInt("id"),18)); row.addView(text(m.optString("email"),14)); row.addView(button(t("admin_edit_member"), () -> edit(m))); content.addView(row);}
        // Shown only while the last page reported has_more.
        if(offset>0) content.addView(button(t("show_more"), this::loadMembers));
        content.addView(button(t("change_password"), this::password));
        content.addView(button(t("admin_logout"), () -> { JSONObject b=new JSONObject(); try{b.put("action","logout");}catch(Exception ignored){} send(b,true); }));
    }
    /**
     * A failed request keeps the current screen. The view is rebuilt only when authenticated
     * changes, so typed input survives other replies. A logged-out state drops the loaded list.
     */
    void result(JSONObject s,boolean ok){ busy=false; if(!ok){status.setText(t("unavailable_text")); return;} boolean was=authenticated; authenticated=s.optBoolean("authenticated"); if(was!=authenticated) show(); status.setText(s.optString("message")); if(!authenticated){members=new JSONArray(); offset=0;}}
    /**
     * show creates a new status view, so the message is set again after the rebuild; a successful
     * login then loads the first member page.
     */
    void send(JSONObject b,boolean reload){ busy=true; status.setText(t("loading")); client.request(b,(s,ok)->{result(s,ok); if(ok&&s.optBoolean("ok")&&reload){show(); status.setText(s.optString("message")); if(authenticated&&b.optString("action").equals("login")) loadMembers();}}); }
    /**
     * Appends the returned page to members. For example, a reply with has_more true and
     * next_offset 50 sets offset to 50, shows the more button and makes the next call ask for
     * offset 50. The saved search value is sent, not the current field text.
     */
    void loadMembers(){JSONObject b=new JSONObject(); try{b.put("action","members");b.put("search",search);b.put("offset",offset);}catch(Exception ignored){} busy=true; client.request(b,(s,ok)->{result(s,ok); if(ok&&s.optBoolean("ok")){JSONArray a=s.optJSONArray("members"); if(a!=null)for(int i=0;i<a.length();i++)members.put(a.optJSONObject(i)); offset=s.optBoolean("has_more")?s.optInt("next_offset"):0; show();}});}
    /**
     * A successful save clears the cached list and returns to the list screen, which stays empty
     * until the next search. The tier dialog maps tier_id 1 to 4 onto choices 0 to 3 and back,
     * e.g. tier 3 preselects choice 2. It sends with reload false, so the edit form remains and
     * result writes the message into that form's status.
     */
    void edit(final JSONObject member){content.removeAllViews(); content.addView(text(member.optString("name"),23)); status=text("",14); content.addView(status); final EditText email=field(content,"email",false,member.optString("email")); email.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); final EditText password=field(content,"admin_password_optional",true,""); content.addView(text(t("admin_changes_note"),14)); content.addView(button(t("save_changes"), () -> { JSONObject b=new JSONObject(); try{b.put("action","edit_member");b.put("user_id",member.optInt("id"));b.put("email",email.getText().toString());b.put("new_password",password.getText().toString());}catch(Exception ignored){} password.setText(""); busy=true; client.request(b,(s,ok)->{result(s,ok); if(ok&&s.optBoolean("ok")){members=new JSONArray(); offset=0; show(); status.setText(s.optString("message"));}}); })); content.addView(button(t("membership_level"), () -> { final String[] tiers={t("tier_1"),t("tier_2"),t("tier_3"),t("tier_4")}; final int[] selection={member.optInt("tier_id",1)}; new AlertDialog.Builder(this).setTitle(t("membership_level")).setSingleChoiceItems(tiers,selection[0]-1,(d,which)->selection[0]=which+1).setPositiveButton(t("save_changes"), (d,which)->{ JSONObject b=new JSONObject(); try{b.put("action","set_tier");b.put("user_id",member.optInt("id"));b.put("tier_id",selection[0]);}catch(Exception ignored){} send(b,false); }).setNegativeButton(t("admin_members"), (d,which)->{}).show(); })); content.addView(button("‹ " + t("admin_members"), this::show));}
    /**
     * All three fields are cleared once read, and a successful change rebuilds the member screen.
     */
    void password(){content.removeAllViews(); content.addView(text(t("change_password"),23)); status=text("",14); content.addView(status); final EditText current=field(content,"current_password",true,""); final EditText next=field(content,"new_password",true,""); final EditText confirm=field(content,"password_confirm",true,""); content.addView(text(t("password_rule"),14)); content.addView(button(t("change_password"), () -> { JSONObject b=new JSONObject(); try{b.put("action","change_password");b.put("current_password",current.getText().toString());b.put("new_password",next.getText().toString());b.put("password_confirm",confirm.getText().toString());}catch(Exception ignored){} current.setText(""); next.setText(""); confirm.setText(""); send(b,true); })); content.addView(button("‹ " + t("admin"), this::show)); }
    /**
     * Closing the client keeps late replies from reaching this destroyed activity.
     */
    @Override protected void onDestroy(){ client.close(); super.onDestroy(); }
}
