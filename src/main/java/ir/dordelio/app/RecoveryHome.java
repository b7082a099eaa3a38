/*
 * Builds a scrolling right-to-left screen with a live Tehran clock and date, a retry button, a
 * search box and a list of link buttons read from the bundled links.json asset. The tick runnable
 * refreshes the clock each second while the window is visible, and render rebuilds the list on
 * each edit of the search text. Every link button hands its Uri to the Open callback. The view
 * never opens a link itself.
 */
package ir.dordelio.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.icu.util.ULocale;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

final class RecoveryHome extends ScrollView {
    /**
     * The callback receives the Uri of each link button the user taps.
     */
    interface Open { void link(Uri uri); }
    /**
     * LIGHT and MINT are ARGB colors.
     */
    private static final int FULL = LayoutParams.MATCH_PARENT, AUTO = LayoutParams.WRAP_CONTENT, LIGHT = 0xffecf7f8, MINT = 0xff78e3d3;
    private final Open open;
    private final TextView clock, date;
    private final LinearLayout rows;
    private final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", new Locale("fa", "IR"));
    /**
     * Formats the current Tehran calendar day as an eight-digit key, which tick compares to detect
     * a day change.
     */
    private final SimpleDateFormat dayKey = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /**
     * Starts empty, which no formatted day key equals, so the first tick always fills the date
     * line.
     */
    private String lastDay = "";
    /**
     * Stays an empty array if the asset cannot be read or parsed, so render then shows only the
     * no-result label and the site button.
     */
    private JSONArray links = new JSONArray();
    /**
     * Refreshes the clock each second but rebuilds the date line only when the day key changes, so
     * persianDate's formatter is created at most once per day.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            Date now = new Date();
            clock.setText(time.format(now));
            String key = dayKey.format(now);
            if (!lastDay.equals(key)) {
                lastDay = key;
                // The android.icu classes used by persianDate need API 24. Older devices get a
                // fixed label instead of the date.
                if (Build.VERSION.SDK_INT >= 24) date.setText(persianDate(now));
                else date.setText("\u0633\u0627\u0639\u062a \u0632\u0646\u062f\u0647\u0654 \u062a\u0647\u0631\u0627\u0646");
            }
            // Reschedules itself. The chain ends only when onWindowVisibilityChanged or
            // onDetachedFromWindow removes it.
            postDelayed(this, 1000);
        }
    };

    RecoveryHome(Activity activity, Open callback) {
        super(activity);
        open = callback;
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setBackgroundColor(0xff091823);
        setFillViewport(true);
        // Both formatters follow Tehran time, so the clock and the day rollover ignore the
        // device's own time zone.
        TimeZone tehran = TimeZone.getTimeZone("Asia/Tehran");
        time.setTimeZone(tehran);
        dayKey.setTimeZone(tehran);
        LinearLayout root = column();
        root.setPadding(dp(16), dp(16), dp(16), dp(28));
        addView(root, FULL, AUTO);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(activity);
        icon.setImageResource(activity.getApplicationInfo().icon);
        header.addView(icon, dp(42), dp(42));
        TextView title = label("\u0627\u0637\u0644\u0633 \u0647\u0648\u0634\u0645\u0646\u062f \u0627\u06cc\u0631\u0627\u0646", 18, LIGHT);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dp(10), 0, dp(10), 0);
        // Zero width with weight 1 gives the title all of the row left over after the 42dp icon.
        header.addView(title, new LinearLayout.LayoutParams(0, AUTO, 1));
        root.addView(header, FULL, AUTO);

        LinearLayout clockCard = column();
        clockCard.setBackground(round(0xff104957, 22));
        clockCard.setPadding(dp(18), dp(14), dp(18), dp(18));
        clockCard.addView(label("\u0633\u0627\u0639\u062a \u0627\u06cc\u0631\u0627\u0646  \u2022  \u0628\u0647 \u0648\u0642\u062a \u062a\u0647\u0631\u0627\u0646", 13, MINT), FULL, AUTO);
        clock = label("", 34, LIGHT);
        clock.setTypeface(Typeface.DEFAULT_BOLD);
        // Forces left-to-right order so the HH:mm:ss fields are not reversed inside the RTL
        // layout.
        clock.setTextDirection(View.TEXT_DIRECTION_LTR);
        clockCard.addView(clock, FULL, AUTO);
        date = label("", 15, LIGHT);
        clockCard.addView(date, FULL, AUTO);
        root.addView(clockCard, params(14));

        TextView offline = label("\u0646\u0645\u0627\u06cc\u0634\u06af\u0631 \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a. \u0633\u0627\u0639\u062a \u0648 \u062c\u0633\u062a\u062c\u0648 \u06a9\u0627\u0631 \u0645\u06cc\u200c\u06a9\u0646\u0646\u062f. \u067e\u06cc\u0648\u0646\u062f\u0647\u0627 \u062f\u0631 \u0645\u0631\u0648\u0631\u06af\u0631 \u06af\u0648\u0634\u06cc \u0628\u0627\u0632 \u0645\u06cc\u200c\u0634\u0648\u0646\u062f.", 13, 0xffbbd0db);
        offline.setLineSpacing(dp(4), 1);
        root.addView(offline, params(13));
        // Recreating the activity throws away this view and builds the activity again.
        root.addView(button("\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0631\u0627\u06cc \u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u062e\u0627\u0646\u0647", 0xff0f716e, v -> activity.recreate()), params(10));

        EditText search = new EditText(activity);
        search.setHint("\u062c\u0633\u062a\u062c\u0648\u06cc \u0627\u0628\u0632\u0627\u0631\u0647\u0627");
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setMinHeight(dp(50));
        search.setTextColor(LIGHT);
        search.setHintTextColor(0xffbed5df);
        search.setBackground(round(0xff152f40, 16));
        search.setPadding(dp(14), 0, dp(14), 0);
        root.addView(search, params(16));
        rows = column();
        root.addView(rows, params(4));
        // Reads the whole asset in 4096-byte chunks, decodes it as UTF-8 and parses it as a JSON
        // array. Both streams close on every path, and any read or parse error leaves links empty.
        try (InputStream input = activity.getAssets().open("links.json"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            links = new JSONArray(output.toString("UTF-8"));
        } catch (IOException | JSONException ignored) {}
        // Each edit re-renders the list from the full current text, not from the changed range.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { render(s.toString()); }
        });
        // The empty query shows only the entries flagged as featured.
        render("");
    }

    private LinearLayout column() { LinearLayout value = new LinearLayout(getContext()); value.setOrientation(LinearLayout.VERTICAL); return value; }
    /**
     * Rounds to the nearest pixel. For example, at density 2.75, dp(16) is 44.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView label(String text, int size, int color) { TextView view = new TextView(getContext()); view.setText(text); view.setTextSize(size); view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); view.setTextColor(color); return view; }
    private Button button(String text, int color, View.OnClickListener listener) { Button value = new Button(getContext()); value.setAllCaps(false); value.setText(text); value.setTextSize(14); value.setTextColor(LIGHT); value.setMinHeight(dp(48)); value.setBackground(round(color, 14)); value.setPadding(dp(10), dp(8), dp(10), dp(8)); value.setOnClickListener(listener); return value; }
    private LinearLayout.LayoutParams params(int top) { LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(FULL, AUTO); value.topMargin = dp(top); return value; }
    // Folds Arabic yeh and kaf into their Persian forms and drops spaces and ZWNJ so searches match loosely.
    private String normalize(String text) { return text.toLowerCase(Locale.ROOT).replace('\u064a', '\u06cc').replace('\u0643', '\u06a9').replace(" ", "").replace("\u200c", ""); }
    /**
     * Uses the Persian calendar with fa_IR formatting in Tehran time. It creates a new formatter
     * on each call.
     */
    private static String persianDate(Date date) {
        android.icu.text.SimpleDateFormat formatter = new android.icu.text.SimpleDateFormat("EEEE d MMMM y", new ULocale("fa_IR@calendar=persian"));
        formatter.setTimeZone(android.icu.util.TimeZone.getTimeZone("Asia/Tehran"));
        return formatter.format(date);
    }
    /**
     * Each entry is an array of name, route and a featured flag. The view list is cleared and
     * rebuilt from scratch, so repeated calls never pile up buttons.
     */
    private void render(String query) {
        rows.removeAllViews();
        String needle = normalize(query);
        int shown = 0;
        // At most 18 link buttons are added. Matches beyond the eighteenth are dropped silently.
        for (int i = 0; i < links.length() && shown < 18; i++) {
            JSONArray item = links.optJSONArray(i);
            // Entries that are not arrays are skipped. A missing name or route reads as an empty
            // string.
            if (item == null) continue;
            String name = item.optString(0), route = item.optString(1);
            // An empty needle shows only entries whose third element is true, and a missing flag
            // counts as false. Otherwise both sides are normalized, so the query "ab c" becomes
            // "abc" and matches a name containing "a bc".
            boolean visible = needle.isEmpty() ? item.optBoolean(2) : normalize(name + " " + route).contains(needle);
            if (!visible) continue;
            Uri target = Uri.parse(Routes.SITE + "/" + route);
            // Routes that do not yield a URL trusted accepts are skipped and not counted. One
            // example is a route with a space, which java.net.URI rejects.
            if (!Routes.trusted(target.toString())) continue;
            shown++;
            // Each button captures its own target, because target is a fresh local on each pass.
            rows.addView(button(name, 0xff16374a, v -> open.link(target)), params(8));
        }
        if (shown == 0) rows.addView(label("\u0646\u062a\u06cc\u062c\u0647\u200c\u0627\u06cc \u062f\u0631 \u0641\u0647\u0631\u0633\u062a \u0645\u062d\u0644\u06cc \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f.", 14, LIGHT), params(10));
        // The site button is always appended last, whatever matched.
        rows.addView(button("\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0633\u0627\u06cc\u062a \u0627\u0637\u0644\u0633", 0xff14545e, v -> open.link(Uri.parse(Routes.SITE + "/"))), params(10));
    }
    private GradientDrawable round(int color, int radius) { GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(radius)); return shape; }
    protected void onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow(); }
    /**
     * Any pending tick is removed before a new one is posted, so repeated visibility changes never
     * run two tick chains, and ticking stops while the window is hidden.
     */
    protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); removeCallbacks(tick); if (visibility == VISIBLE) post(tick); }
}
