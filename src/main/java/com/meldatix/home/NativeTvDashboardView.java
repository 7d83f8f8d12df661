/*
 * Draws the TV dashboard from a JSON display model: a header with clocks, cards for events,
 * matches, weather, prayers and Wi-Fi, and a strip of app tiles along the bottom. setModel wraps
 * the model in a TvDashboardSnapshot and calls rebuild only when its fingerprint changes. rebuild
 * throws away every view, chooses a palette and a scale, and builds the page again, putting focus
 * back by tag. Views created during the build are recorded for later updates: logo views by URL so
 * the host can pass in bitmaps from setBitmap, and clocks that tick refreshes on the minute while
 * the view is attached. The app strip is filled by renderApps from the values the host sets, both
 * after each rebuild and on their own whenever those values change. handleNavigationKey moves
 * focus between the prayers, Wi-Fi and app tiles and opens or closes the prayers and Wi-Fi
 * overlays.
 */
package com.meldatix.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The paired display's dashboard, built in code from the display model. Sizes are in the layout
 * profile's reference pixels and scaled to the view. Tiles carry tags ("prayers", "wifi",
 * "app:" + app id, "apps_more", "apps_launcher"); logo image views carry their URL as tag.
 */
final class NativeTvDashboardView extends FrameLayout {
    /**
     * Both aliases also work for FrameLayout params, because the framework uses the same values
     * for them.
     */
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    /**
     * Used only to match the design id with a renderer; the index of the match chooses the palette
     * row.
     */
    private static final List<DashboardRenderer> RENDERERS = List.of(
            new MkLightRenderer(), new MkDarkRenderer(), new MkWarmRenderer());
    /** Background, card, ink, muted, accent; one row per renderer, in RENDERERS order. */
    private static final int[][] PALETTES = {
            {0xFFF3F5F9, 0xFFFFFFFF, 0xFF101928, 0xFF5B687A, 0xFF0B63BD},
            {0xFF0B0E13, 0xFF181D26, 0xFFF2F5FA, 0xFFA3B0C2, 0xFF00D8E0},
            {0xFFF4EADB, 0xFFFBF4E8, 0xFF3B2A1C, 0xFF735E4A, 0xFFA65A24}};
    /**
     * Each logo URL maps to every image view showing it, so a team that appears twice gets the
     * bitmap in both places; reset clears it and logo fills it.
     */
    private final Map<String, List<ImageView>> logos = new LinkedHashMap<>();
    /**
     * Bitmaps the host delivered, kept across rebuilds so logos appear again at once; rebuild
     * trims it to the URLs still shown, and clearModel empties it.
     */
    private final Map<String, Bitmap> bitmaps = new HashMap<>();
    /** Clock text views and the format each shows; refreshed every minute. */
    private final Map<TextView, SimpleDateFormat> clocks = new LinkedHashMap<>();
    /**
     * A single Runnable instance, so removeCallbacks matches what was posted.
     */
    private final Runnable tick = this::tick;
    private LayoutProfile profile = LayoutProfile.TV_LANDSCAPE;
    /**
     * Null means nothing is shown, and rebuild then does nothing.
     */
    private TvDashboardSnapshot snapshot;
    /**
     * Null before the first build and after reset; renderApps does nothing until a build creates
     * the row.
     */
    private LinearLayout appsRow;
    /**
     * The overlay layers that are open now; while either is set, handleNavigationKey swallows the
     * arrow keys.
     */
    private View prayerFocus;
    private View wifiOverlay;
    /**
     * The app values survive rebuilds, so renderApps can fill the new row after each rebuild.
     */
    private List<TvAppCatalog.App> apps = List.of();
    private Consumer<String> onApp;
    private Runnable onMore;
    private Runnable onLauncher;
    private int appCount;
    /**
     * Indices: 0 background, 1 card, 2 ink, 3 muted, 4 accent.
     */
    private int[] palette = PALETTES[0];
    private boolean arabic;
    /**
     * View pixels per reference pixel, fixed in rebuild and used by px and text.
     */
    private float scale = 1f;

    NativeTvDashboardView(Context context) { super(context); }

    void setProfileId(String id) {
        LayoutProfile next = LayoutProfile.fromId(id);
        // An unknown id falls back to TV landscape; with no model yet, the profile only takes
        // effect at the next setModel.
        profile = next == null ? LayoutProfile.TV_LANDSCAPE : next;
        if (snapshot != null) rebuild();
    }

    /** Rebuilds only when the model's fingerprint differs from the one shown. */
    void setModel(JSONObject model) {
        TvDashboardSnapshot next = TvDashboardSnapshot.from(model);
        // An equal fingerprint keeps the current views, with their focus and any open overlay.
        if (snapshot != null && snapshot.fingerprint().equals(next.fingerprint())) return;
        snapshot = next;
        rebuild();
    }

    void clearModel() {
        snapshot = null;
        // Unlike reset, this also drops the cached bitmaps, and nothing is drawn again until the
        // next setModel.
        bitmaps.clear();
        reset();
    }

    /**
     * Returns a copy of the URLs in the order they were first built, for the host to fetch and
     * hand back through setBitmap.
     */
    Set<String> imageUrls() { return new LinkedHashSet<>(logos.keySet()); }

    void setBitmap(String url, Bitmap bitmap) {
        List<ImageView> views = logos.get(url);
        // A URL that no current view shows is ignored and not cached, and so is a null bitmap.
        if (views == null || bitmap == null) return;
        bitmaps.put(url, bitmap);
        for (ImageView view : views) view.setImageBitmap(bitmap);
    }

    void setAppsLauncher(int count, Runnable launcher) {
        appCount = count;
        onLauncher = launcher;
        renderApps();
    }

    void setFavoriteApps(List<TvAppCatalog.App> favorites, Consumer<String> launch, Runnable more) {
        // The list is copied, so later changes by the caller have no effect here; null becomes
        // empty.
        apps = favorites == null ? List.of() : new ArrayList<>(favorites);
        onApp = launch;
        onMore = more;
        renderApps();
    }

    /**
     * Arrows move focus between the tiles, by position when laid out and otherwise in reading
     * order; centre and enter activate the focused tile. While an overlay is open, centre closes
     * it and the arrows are swallowed.
     */
    boolean handleNavigationKey(int keyCode) {
        boolean centre = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
        // Zero marks a key that is not an arrow, since none of the FOCUS_ constants is zero.
        int direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? FOCUS_UP
                : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? FOCUS_DOWN
                : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? FOCUS_LEFT
                : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? FOCUS_RIGHT : 0;
        // Other keys, Back included, return false so the caller can handle them.
        if (!centre && direction == 0) return false;
        if (prayerFocus != null || wifiOverlay != null) {
            // Centre closes whichever overlay is open, and the arrows are consumed so focus stays
            // on the layer.
            if (centre) { dismissPrayerFocus(); dismissWifiOverlay(); }
            return true;
        }
        // Focus order is the prayers tile, the Wi-Fi tile, then the app tiles in row order; cards
        // outside this list are never given focus.
        List<View> order = new ArrayList<>();
        // Either tile is missing when its data is absent.
        for (String tag : new String[]{"prayers", "wifi"}) if (findViewWithTag(tag) != null) order.add(findViewWithTag(tag));
        if (appsRow != null) for (int i = 0; i < appsRow.getChildCount(); i++) order.add(appsRow.getChildAt(i));
        View focused = findFocus();
        // -1 when nothing has focus or the focused view is not one of the tiles.
        int index = order.indexOf(focused);
        // Centre clicks only a listed tile, and each tile has a click listener, so performClick
        // returns true.
        if (centre) return index >= 0 && focused.performClick();
        if (order.isEmpty()) return false;
        // A key press leaves touch mode on a device, so focus is taken the same way here.
        if (index < 0) return order.get(0).requestFocusFromTouch();
        // A view that has not been laid out has width zero and no positions to search by, so
        // reading order is used instead.
        View next = getWidth() > 0 ? focused.focusSearch(direction) : null;
        // focusSearch can return null or a view that is not a tile, and both send the key to the
        // reading-order fallback.
        if (!order.contains(next)) {
            int back = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? FOCUS_RIGHT : FOCUS_LEFT;
            // Up, and the back direction of the layout, step to the previous tile, while other
            // arrows step to the next; with order [prayers, wifi, app:x] and wifi focused, LEFT
            // reaches prayers in LTR and app:x in RTL.
            int target = index + (direction == FOCUS_UP || direction == back ? -1 : 1);
            // The ends do not wrap, so the key goes back unhandled.
            if (target < 0 || target >= order.size()) return false;
            next = order.get(target);
        }
        return next.requestFocusFromTouch();
    }

    boolean dismissPrayerFocus() {
        View overlay = prayerFocus;
        // The field is cleared before closing, so a second call returns false.
        prayerFocus = null;
        return close(overlay, "prayers");
    }

    boolean dismissWifiOverlay() {
        View overlay = wifiOverlay;
        wifiOverlay = null;
        return close(overlay, "wifi");
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the minute refresh again, which detaching cancelled.
        tick();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Rebuilds only when the scale moves by more than 1%, so a change from 1.0 to 1.005 is
        // ignored; post holds the rebuild until the current layout pass is done.
        if (snapshot != null && Math.abs(scaleFor(width, height) / scale - 1f) > .01f) post(this::rebuild);
    }

    private boolean close(View overlay, String tileTag) {
        if (overlay == null) return false;
        removeView(overlay);
        View tile = findViewWithTag(tileTag);
        // Focus goes back to the tile that opened the overlay.
        if (tile != null) tile.requestFocus();
        return true;
    }

    private void reset() {
        // Overlays, tiles and clocks are all removed here, but cached bitmaps are kept.
        removeCallbacks(tick);
        removeAllViews();
        logos.clear();
        clocks.clear();
        appsRow = null;
        prayerFocus = null;
        wifiOverlay = null;
    }

    private void rebuild() {
        if (snapshot == null) return;
        View focused = findFocus();
        // Tile tags stay the same across builds, so the tag is enough to put focus back on the new
        // tile.
        Object focusedTag = focused == null ? null : focused.getTag();
        reset();
        JSONObject model = snapshot.json();
        // object gives an empty JSONObject for a missing section, so the reads below return empty
        // values and not null.
        JSONObject content = object(model, "content");
        JSONObject config = object(content, "config");
        arabic = "ar".equals(config.optString("language"));
        palette = PALETTES[0];
        String design = config.optString("display_design");
        // An unknown or missing design keeps the first palette row.
        for (int i = 0; i < RENDERERS.size(); i++) if (RENDERERS.get(i).designId().equals(design)) palette = PALETTES[i];
        // This must come before any px or text call, since both read scale.
        scale = scaleFor(getWidth(), getHeight());
        setLayoutDirection(arabic ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        setBackgroundColor(palette[0]);

        LinearLayout page = linear(true);
        page.setPadding(px(36), px(28), px(36), px(28));
        page.addView(header(model.optJSONObject("home"), config.optJSONArray("extra_clocks")));
        // In a wide profile the body is a row of columns with a vertical side column; in a tall
        // one everything stacks and the side becomes a row.
        boolean wide = profile.referenceWidth() >= profile.referenceHeight();
        LinearLayout body = linear(!wide);
        add(body, events(content.optJSONArray("events")), 1f);
        add(body, matches(content.optJSONArray("matches")), 1f);
        LinearLayout side = linear(wide);
        add(side, weather(content.optJSONObject("weather")), 1f);
        // In a wide layout prayers and Wi-Fi have weight 0, so they take only the height they need
        // and weather fills the rest of the side column; in a tall one all three share the row
        // equally.
        add(side, prayers(content.optJSONArray("prayers")), wide ? 0f : 1f);
        add(side, wifi(content.optJSONObject("wifi")), wide ? 0f : 1f);
        LinearLayout.LayoutParams sideParams = along(!wide, 1f);
        // The children of side already carry their own 10px margins, so zeroing these avoids a
        // double gap.
        sideParams.setMargins(0, 0, 0, 0);
        // The side group is left out when weather, prayers and Wi-Fi all have no data.
        if (side.getChildCount() > 0) body.addView(side, sideParams);
        // The body takes all the height between the header and the app strip.
        page.addView(body, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        appsRow = linear(false);
        HorizontalScrollView strip = new HorizontalScrollView(getContext());
        // Only the tiles take focus: a focused strip that can't scroll swallows every key, Back too.
        strip.setFocusable(false);
        strip.addView(appsRow);
        page.addView(strip);
        addView(page, new LayoutParams(MATCH, MATCH));

        // Cached bitmaps for logos no longer shown are dropped, and the rest are applied to the
        // new views; each key left is in logos, so the get cannot be null.
        bitmaps.keySet().retainAll(logos.keySet());
        for (Map.Entry<String, Bitmap> entry : bitmaps.entrySet())
            for (ImageView view : logos.get(entry.getKey())) view.setImageBitmap(entry.getValue());
        renderApps();
        // reset cancelled the clock refresh, so tick fills in the new clocks and schedules it
        // again.
        tick();
        View again = focusedTag == null ? null : findViewWithTag(focusedTag);
        if (again != null) again.requestFocus();
    }

    /**
     * Home name and date on the start side, then any extra time-zone clocks, then the large local
     * clock at the end.
     */
    private View header(JSONObject home, JSONArray extraClocks) {
        LinearLayout header = linear(false);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout title = linear(true);
        String name = home == null ? "" : home.optString("name");
        if (!name.isEmpty()) title.addView(tagged(text(name, 52, palette[2], true), "home_name"));
        // Full weekday, day of month and full month name, in Arabic or UK wording.
        title.addView(clock(text("", 30, palette[3], false), "date", "EEEE d MMMM", null));
        header.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1f));
        for (int i = 0; extraClocks != null && i < extraClocks.length(); i++) {
            JSONObject extra = extraClocks.optJSONObject(i);
            String zone = extra == null ? "" : extra.optString("timezone");
            // An entry without a time zone is skipped.
            if (zone.isEmpty()) continue;
            String label = extra.optString("display_name");
            LinearLayout box = linear(true);
            box.setGravity(Gravity.CENTER_HORIZONTAL);
            // Falls back to the city when there is no display name.
            box.addView(text(label.isEmpty() ? extra.optString("city") : label, 28, palette[3], false));
            // The zone is part of the tag, so each extra clock has its own tag.
            box.addView(clock(text("", 40, palette[2], true), "clock:" + zone, "HH:mm", zone));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP, WRAP);
            params.setMarginEnd(px(40));
            header.addView(box, params);
        }
        // The main clock uses the default time zone, because no zone is passed.
        header.addView(clock(text("", 80, palette[2], true), "clock", "HH:mm", null));
        return header;
    }

    private View events(JSONArray events) {
        if (events == null || events.length() == 0) return null;
        LinearLayout card = card(t("المواعيد القادمة", "Upcoming events"), "events");
        // At most five entries; null entries are skipped but still count toward the five.
        for (int i = 0; i < Math.min(5, events.length()); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null) continue;
            // Shows "All day" both for all-day events and for events with no time.
            String time = event.optBoolean("allDay") || event.optString("time").isEmpty()
                    ? t("طوال اليوم", "All day") : event.optString("time");
            card.addView(text(day(event.optString("date")) + " · " + time, 28, palette[3], false), spaced());
            card.addView(text(event.optString("title"), 32, palette[2], true));
        }
        return card;
    }

    private View matches(JSONArray matches) {
        if (matches == null || matches.length() == 0) return null;
        LinearLayout card = card(t("المباريات", "Matches"), "matches");
        // Read once, so every row is compared with the same instant.
        long now = System.currentTimeMillis();
        // At most four matches, counted the same way as events.
        for (int i = 0; i < Math.min(4, matches.length()); i++) {
            JSONObject match = matches.optJSONObject(i);
            if (match == null) continue;
            // A missing team becomes an empty object, which gives an empty name and a logo view
            // with no URL.
            JSONObject home = object(match, "home"), away = object(match, "away");
            JSONObject score = match.optJSONObject("score");
            LinearLayout row = linear(false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(logo(home), new LinearLayout.LayoutParams(px(56), px(56)));
            row.addView(text(home.optString("name"), 30, palette[2], true), team());
            // isNull is also true for a missing key, so "vs" shows unless both scores are present
            // and not null.
            row.addView(text(score == null || score.isNull("home") || score.isNull("away") ? t("ضد", "vs")
                    : score.optInt("home") + " - " + score.optInt("away"), 36, palette[4], true));
            TextView awayName = text(away.optString("name"), 30, palette[2], true);
            awayName.setGravity(Gravity.END);
            row.addView(awayName, team());
            row.addView(logo(away), new LinearLayout.LayoutParams(px(56), px(56)));
            card.addView(row, spaced());
            String status = match.optString("status");
            String label = MatchPresentation.status(status, arabic);
            String when = MatchPresentation.when(match.optLong("timestamp"), now,
                    TimeZone.getDefault().getID(), arabic, status);
            // An empty status label leaves only the time text.
            card.addView(text(label.isEmpty() ? when : label + " · " + when, 28, palette[3], false));
        }
        return card;
    }

    /** Bars for every point; a time and temperature label every weatherLabelStride points. */
    private View weather(JSONObject weather) {
        JSONArray points = weather == null ? null : weather.optJSONArray("points");
        if (points == null || points.length() == 0) return null;
        String city = weather.optString("city");
        LinearLayout card = card(t("الطقس", "Weather") + (city.isEmpty() ? "" : " · " + city), "weather");
        int count = points.length();
        // Minimum and maximum temperature over all points; a point with no temperature counts as
        // 0.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            double temp = object(points, i).optDouble("temp", 0);
            min = Math.min(min, temp);
            max = Math.max(max, temp);
        }
        LinearLayout bars = linear(false);
        bars.setGravity(Gravity.BOTTOM);
        for (int i = 0; i < count; i++) {
            double temp = object(points, i).optDouble("temp", 0);
            View bar = new View(getContext());
            bar.setBackground(box(palette[4], 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    px(12 + (max > min ? (float) (60 * (temp - min) / (max - min)) : 30)), 1f);
            params.setMargins(px(3), 0, px(3), 0);
            bars.addView(bar, params);
        }
        // The bars take the card's remaining height, and bottom gravity keeps them on a common
        // baseline.
        card.addView(bars, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        LinearLayout labels = linear(false);
        int stride = TvTypography.weatherLabelStride(count);
        for (int i = 0; i < count; i += stride) {
            JSONObject point = object(points, i);
            TextView label = text(point.optString("time") + "\n"
                    + Math.round(point.optDouble("temp", 0)) + "°", 28, palette[3], false);
            label.setTag("weather_label");
            // Each label weighs as many points as it covers, so labels line up with the bars,
            // which weigh 1 each; with 10 points and stride 4, labels at 0, 4 and 8 weigh 4, 4 and
            // 2.
            labels.addView(label, new LinearLayout.LayoutParams(0, WRAP, Math.min(stride, count - i)));
        }
        card.addView(labels);
        return card;
    }

    private View prayers(JSONArray prayers) {
        if (prayers == null || prayers.length() == 0) return null;
        String title = t("مواقيت الصلاة", "Prayer times");
        LinearLayout tile = card(title, "prayers");
        // The tile shows the rows at size 28, and the overlay repeats them at 44.
        prayerRows(tile, prayers, 28);
        return tile(tile, title, () -> {
            LinearLayout card = card(title, null);
            card.setMinimumWidth(px(720));
            prayerRows(card, prayers, 44);
            // Stored so that key handling can see the overlay and close it.
            prayerFocus = overlay(card, "prayer_focus");
        });
    }

    private void prayerRows(LinearLayout into, JSONArray prayers, float size) {
        for (int i = 0; i < prayers.length(); i++) {
            JSONObject prayer = object(prayers, i);
            LinearLayout row = linear(false);
            row.addView(text(prayer.optString("name"), size, palette[2], false),
                    new LinearLayout.LayoutParams(0, WRAP, 1f));
            row.addView(text(prayer.optString("time"), size, palette[2], true));
            into.addView(row);
        }
    }

    private View wifi(JSONObject wifi) {
        String ssid = wifi == null ? "" : wifi.optString("ssid");
        // The tile is left out when there is no SSID.
        if (ssid.isEmpty()) return null;
        String title = t("شبكة Wi-Fi", "Wi-Fi");
        LinearLayout tile = card(title, "wifi");
        tile.addView(text(ssid, 34, palette[2], true));
        return tile(tile, title + " " + ssid, () -> {
            LinearLayout card = card(title, null);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.addView(text(ssid, 44, palette[2], true));
            ImageView qr = new ImageView(getContext());
            qr.setTag("wifi_qr");
            qr.setContentDescription(t("رمز QR للاتصال بالشبكة", "Wi-Fi QR code"));
            // The standard Wi-Fi join payload, always typed WPA; with no password it ends in
            // "P:;;", and if encoding fails the image view gets a null bitmap and stays empty.
            qr.setImageBitmap(qr("WIFI:T:WPA;S:" + wifiEscaped(ssid) + ";P:"
                    + wifiEscaped(wifi.optString("password")) + ";;"));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px(420), px(420));
            params.setMargins(0, px(20), 0, px(20));
            card.addView(qr, params);
            card.addView(text(t("امسح الرمز للاتصال بالشبكة", "Scan to join the network"), 30, palette[3], false));
            wifiOverlay = overlay(card, "wifi_overlay");
        });
    }

    /** Puts a backslash before each \, ;, ",", : and " of a Wi-Fi join code value. */
    private static String wifiEscaped(String value) { return value.replaceAll("([\\\\;,:\"])", "\\\\$1"); }

    /** A 420×420 QR, black on white, one pixel per matrix cell; null when encoding fails. */
    static Bitmap qr(String value) {
        try {
            // The writer draws the code, quiet zone included, into a matrix of the size asked for,
            // so each cell maps to one bitmap pixel.
            BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 420, 420);
            Bitmap bitmap = Bitmap.createBitmap(420, 420, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 420; y++) for (int x = 0; x < 420; x++)
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            return bitmap;
        } catch (Exception error) { return null; }
    }

    /** Favourite apps, then "more" and the launcher; rebuilt on its own when the apps change. */
    private void renderApps() {
        // Before the first build there is no row; the stored values are used once rebuild calls
        // this.
        if (appsRow == null) return;
        View focused = findFocus();
        // Focus is remembered only when it is on a tile in the row, since tiles are the row's
        // direct children.
        Object focusedTag = focused != null && focused.getParent() == appsRow ? focused.getTag() : null;
        appsRow.removeAllViews();
        for (TvAppCatalog.App app : apps) {
            LinearLayout tile = card(null, "app:" + app.id);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(app.icon);
            tile.addView(icon, new LinearLayout.LayoutParams(px(80), px(80)));
            TextView name = text(app.name, 28, palette[2], false);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            tile.addView(name);
            // onApp is checked at click time, so with no consumer a tile click does nothing.
            appsRow.addView(tile(tile, app.name, () -> { if (onApp != null) onApp.accept(app.id); }), appParams());
        }
        // The order is favourites, then More, then the launcher tile, each of the last two only
        // when its action is set.
        if (onMore != null) appTile(t("المزيد", "More"), "apps_more", onMore);
        if (onLauncher != null) {
            // The label shows the count from setAppsLauncher in brackets.
            appTile(t("التطبيقات", "Apps") + " (" + appCount + ")", "apps_launcher", onLauncher);
        }
        View again = focusedTag == null ? null : appsRow.findViewWithTag(focusedTag);
        if (again != null) again.requestFocus();
    }

    private void appTile(String label, String tag, Runnable action) {
        LinearLayout tile = card(null, tag);
        tile.setGravity(Gravity.CENTER);
        tile.addView(text(label, 30, palette[2], true));
        appsRow.addView(tile(tile, label, action), appParams());
    }

    private LinearLayout.LayoutParams appParams() {
        // Fixed width of 240 reference px at the row's full height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px(240), MATCH);
        params.setMargins(px(10), px(16), px(10), 0);
        return params;
    }

    /** Makes a card a focusable, clickable tile whose outline takes the accent colour on focus. */
    private View tile(View tile, String description, Runnable action) {
        tile.setFocusable(true);
        tile.setClickable(true);
        tile.setContentDescription(description);
        tile.setOnClickListener(view -> action.run());
        // A focused tile gets an accent outline, and an unfocused one a plain card with no stroke.
        tile.setOnFocusChangeListener((view, focused) -> view.setBackground(box(palette[1], focused ? palette[4] : 0)));
        return tile;
    }

    /** A dimmed full-view layer with the card centred; a tap closes it. */
    private View overlay(View card, String tag) {
        FrameLayout layer = new FrameLayout(getContext());
        layer.setTag(tag);
        // Mostly opaque black over the whole dashboard.
        layer.setBackgroundColor(0xCC000000);
        layer.setFocusable(true);
        layer.setOnClickListener(view -> { dismissPrayerFocus(); dismissWifiOverlay(); });
        layer.addView(card, new LayoutParams(WRAP, WRAP, Gravity.CENTER));
        addView(layer, new LayoutParams(MATCH, MATCH));
        // Moves focus off the tile onto the layer, so centre reaches handleNavigationKey with an
        // overlay open; close gives focus back to the tile.
        layer.requestFocus();
        return layer;
    }

    private ImageView logo(JSONObject team) {
        ImageView view = new ImageView(getContext());
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setContentDescription(team.optString("name"));
        String url = team.optString("logo");
        // A team without a logo URL gets no tag and is not registered, so its image stays blank.
        if (!url.isEmpty()) {
            view.setTag(url);
            logos.computeIfAbsent(url, key -> new ArrayList<>()).add(view);
        }
        return view;
    }

    private void tick() {
        removeCallbacks(tick);
        // With no clocks, as after reset, nothing is scheduled.
        if (clocks.isEmpty()) return;
        // All clocks format the same instant.
        Date now = new Date();
        for (Map.Entry<TextView, SimpleDateFormat> clock : clocks.entrySet())
            clock.getKey().setText(MatchPresentation.westernDigits(clock.getValue().format(now)));
        // Runs at the next whole minute: if the current time is 45,300 ms into a minute, the delay
        // is 14,700 ms.
        postDelayed(tick, 60_000L - System.currentTimeMillis() % 60_000L);
    }

    private TextView clock(TextView view, String tag, String pattern, String zone) {
        // Times use the US locale, and other patterns use Arabic or UK wording.
        SimpleDateFormat format = new SimpleDateFormat(pattern, "HH:mm".equals(pattern) ? Locale.US
                : arabic ? new Locale("ar") : Locale.UK);
        // A null zone keeps the default time zone, and TimeZone.getTimeZone returns GMT for an id
        // it does not know.
        if (zone != null) format.setTimeZone(TimeZone.getTimeZone(zone));
        clocks.put(view, format);
        return tagged(view, tag);
    }

    /** "yyyy-MM-dd" as a short weekday and date; the raw text when it does not parse. */
    private String day(String date) {
        try {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
            // Short weekday, day and short month, with digits made Western by
            // MatchPresentation.westernDigits.
            return MatchPresentation.westernDigits(new SimpleDateFormat("EEE d MMM", arabic ? new Locale("ar") : Locale.UK).format(parsed));
        } catch (Exception error) { return date; }
    }

    private float scaleFor(int width, int height) {
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        // The smaller ratio lets the whole reference canvas fit; a 1920×1080 reference on a
        // 1280×800 view gives min(0.667, 0.741) = 0.667. Before layout, the display size stands in
        // for the view's.
        return Math.min(width / (float) profile.referenceWidth(), height / (float) profile.referenceHeight());
    }

    /**
     * Rounds to whole pixels, so at scale 0.667, px(36) is 24.
     */
    private int px(float reference) { return Math.round(reference * scale); }

    /**
     * Anything but Arabic shows English.
     */
    private String t(String arabicText, String englishText) { return arabic ? arabicText : englishText; }

    private TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(color);
        // The size is adjusted by TvTypography.readable, then scaled and applied in raw pixels.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TvTypography.readable(size) * scale);
        NativeUi.typeface(view, bold);
        return view;
    }

    private static <T extends View> T tagged(T view, String tag) { view.setTag(tag); return view; }

    private LinearLayout linear(boolean vertical) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        return layout;
    }

    private LinearLayout card(String title, String tag) {
        LinearLayout card = linear(true);
        // A null tag is allowed, as for overlay cards, and a null title adds no heading.
        card.setTag(tag);
        card.setBackground(box(palette[1], 0));
        card.setPadding(px(24), px(20), px(24), px(20));
        if (title != null) card.addView(text(title, 34, palette[4], true));
        return card;
    }

    private GradientDrawable box(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(px(24));
        // A stroke colour of 0 means no outline.
        if (stroke != 0) drawable.setStroke(px(5), stroke);
        return drawable;
    }

    /** Child params along the parent's orientation, with a gap around each part. */
    private LinearLayout.LayoutParams along(boolean vertical, float weight) {
        // A positive weight sets zero length along the parent's axis so the weight decides it;
        // zero weight wraps the content.
        LinearLayout.LayoutParams params = vertical
                ? new LinearLayout.LayoutParams(MATCH, weight > 0 ? 0 : WRAP, weight)
                : new LinearLayout.LayoutParams(weight > 0 ? 0 : WRAP, MATCH, weight);
        params.setMargins(px(10), px(10), px(10), px(10));
        return params;
    }

    private void add(LinearLayout parent, View part, float weight) {
        // A null part is skipped, so a section with no data leaves no gap.
        if (part != null) parent.addView(part, along(parent.getOrientation() == LinearLayout.VERTICAL, weight));
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
        params.topMargin = px(14);
        return params;
    }

    private LinearLayout.LayoutParams team() {
        // Both team names split the free width equally, around the score.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP, 1f);
        params.setMargins(px(12), 0, px(12), 0);
        return params;
    }

    private static JSONObject object(JSONObject parent, String key) {
        JSONObject value = parent.optJSONObject(key);
        // A missing or non-object value becomes an empty object, so callers never handle null.
        return value == null ? new JSONObject() : value;
    }

    private static JSONObject object(JSONArray parent, int index) {
        JSONObject value = parent.optJSONObject(index);
        return value == null ? new JSONObject() : value;
    }
}
