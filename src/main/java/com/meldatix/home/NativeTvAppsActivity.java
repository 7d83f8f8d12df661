/*
 * Shows the installed apps as a full-screen TV list, where each row launches its app and, unless
 * the launch_only extra is set, also has a button to add or remove it from the favourites. The
 * language and launch_only extras are read once in onCreate. Each onResume calls load, which asks
 * TvAppCatalog for the apps and then for the favourites among them before calling render. Each
 * render builds a new view tree and hands it to setContentView, then puts focus back on a control
 * found by its tag. A toggle saves the new favourites before rendering again, and a failed launch
 * reloads the list.
 */
package com.meldatix.home;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** TV list of installed apps: launches them and, unless launch_only, edits the favourites. */
public final class NativeTvAppsActivity extends Activity {
    /**
     * Page background, and also the text colour of a focused action, so a focused button shows
     * dark text on cyan.
     */
    private static final int BG = 0xff0d1118;
    private static final int PANEL = 0xff172333;
    private static final int LINE = 0xff435369;
    /**
     * Fill of a focused action button.
     */
    private static final int CYAN = 0xff7ee3e8;
    private static final int MUTED = 0xffb3c1d2;
    /**
     * The normalised language code; "ar" turns the page right-to-left, and t passes the code on to
     * AppLanguage.text.
     */
    private String language;
    /**
     * When true, no favourite toggles are built, so the list only launches apps.
     */
    private boolean launchOnly;
    /**
     * Both lists are replaced whole by load or toggle and never edited in place; the favourites
     * hold app ids.
     */
    private List<TvAppCatalog.App> apps = new ArrayList<>();
    private List<String> favorites = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        language = AppLanguage.normalize(getIntent().getStringExtra("language"));
        // With the extra absent this is false, so favourites can be edited.
        launchOnly = getIntent().getBooleanExtra("launch_only", false);
    }

    /** Apps are read again on every resume, so installs and removals made meanwhile show. */
    @Override protected void onResume() { super.onResume(); load(); }

    private void load() {
        apps = TvAppCatalog.discover(this);
        // The favourites are read against the apps just discovered, which is why discover has to
        // run first.
        favorites = TvAppCatalog.favorites(this, apps);
        // A null focus tag puts focus on the first app, or on Back when the list is empty.
        render(null);
    }

    /** focusTag names the control that gets focus after the rebuild, if any. */
    private void render(String focusTag) {
        // The whole tree is built again on each call, and setContentView below drops the old one.
        LinearLayout root = column(); root.setBackgroundColor(BG); root.setPadding(dp(32), dp(20), dp(32), dp(20));
        root.setLayoutDirection("ar".equals(language) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the title take all the space Back leaves free.
        head.addView(text(t("التطبيقات", "Apps", "Applications"), 26, 0xffffffff, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView back = action(t("رجوع إلى الشاشة", "Back to display", "Retour à l'écran"), this::finish);
        head.addView(back, new LinearLayout.LayoutParams(-2, dp(56)));
        root.addView(head);
        LinearLayout list = column();
        // An empty list shows only a muted notice, and Back then takes focus.
        if (apps.isEmpty()) list.addView(text(t("لا توجد تطبيقات", "No apps found", "Aucune application"), 18, MUTED, false));
        for (TvAppCatalog.App app : apps) {
            boolean favorite = favorites.contains(app.id);
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            // A star before the name marks a favourite.
            TextView open = action((favorite ? "★ " : "") + app.name, () -> launch(app.id));
            // The "app:" tag lets render bring focus back by id, and the content description is
            // the bare name without the star.
            open.setTag("app:" + app.id); open.setContentDescription(app.name);
            Drawable icon = app.icon;
            if (icon != null) {
                // setCompoundDrawablesRelative draws with the bounds already set on the drawable,
                // so the icon is sized to 40dp square here first.
                icon.setBounds(0, 0, dp(40), dp(40));
                // The icon goes on the start side, which is the left in LTR and the right in
                // Arabic RTL.
                open.setCompoundDrawablesRelative(icon, null, null, null); open.setCompoundDrawablePadding(dp(16));
            }
            row.addView(open, weighted());
            if (!launchOnly) {
                TextView toggle = action(favorite ? t("إزالة من المفضلة", "Remove from favourites", "Retirer des favoris")
                        : t("إضافة إلى المفضلة", "Add to favourites", "Ajouter aux favoris"), () -> toggle(app.id));
                toggle.setTag("favorite:" + app.id);
                // The params action already set are reused, so the 8dp top margin lines up with
                // the open button; the width becomes wrap-content so the toggle does not claim the
                // whole row.
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) toggle.getLayoutParams();
                p.width = -2; p.setMarginStart(dp(12));
                row.addView(toggle, p);
            }
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(this); scroll.addView(list);
        // Zero height with weight 1 makes the list fill everything below the header and scroll
        // inside it.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // Hides the status and navigation bars; with the sticky flag a swipe shows them only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Without a named control, focus starts on the first app, or on Back when there is none.
        if (focusTag == null && !apps.isEmpty()) focusTag = "app:" + apps.get(0).id;
        // The tag may no longer match any view, for example after an app is removed, and focus
        // then falls back to Back.
        View focus = focusTag == null ? null : root.findViewWithTag(focusTag);
        (focus != null ? focus : back).requestFocus();
    }

    /** A failed start shows a toast and reads the apps again, so a removed app leaves the list. */
    private void launch(String id) {
        if (TvAppCatalog.launch(this, id)) return;
        Toast.makeText(this, t("تعذر فتح التطبيق", "App is unavailable", "Application indisponible"), Toast.LENGTH_SHORT).show();
        // Reloading also rebuilds the view, with focus on the first app.
        load();
    }

    /** Adding appends to the end, so favourites keep the order they were picked in. */
    private void toggle(String id) {
        // The change is made on a copy and stored only after save returns, so favorites never
        // holds an unsaved list; for example, [a, b] becomes [b] when toggling a, and [a, b, c]
        // when toggling c.
        List<String> next = new ArrayList<>(favorites);
        // remove returns false when the id was not there, and only then is it added.
        if (!next.remove(id)) next.add(id);
        TvAppCatalog.save(this, next);
        favorites = next;
        // Focus goes back to the same toggle, whose label is now the opposite one.
        render("favorite:" + id);
    }

    /**
     * Zero width with weight 1 makes the open button fill the row beside the toggle, and the
     * margin matches the one from action.
     */
    private LinearLayout.LayoutParams weighted() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1); p.topMargin = dp(8); return p;
    }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * The size is in sp, the default unit of setTextSize.
     */
    private TextView text(String v, int s, int c, boolean b) { TextView t = new TextView(this); t.setText(v); t.setTextSize(s); t.setTextColor(c); NativeUi.typeface(t, b); t.setPadding(0, dp(6), 0, dp(6)); return t; }
    /** Focus colours are inverted so the D-pad selection stands out on a TV. */
    private TextView action(String v, Runnable r) {
        TextView t = text(v, 18, 0xffffffff, true); t.setGravity(Gravity.CENTER_VERTICAL);
        // NativeUi.button applies the panel fill, the line colour and an 8dp value to the button.
        t.setPadding(dp(16), dp(10), dp(16), dp(10)); t.setMinHeight(dp(56)); NativeUi.button(t, PANEL, LINE, dp(8));
        // Once focus changes, the background is a plain colour: cyan while focused, panel
        // otherwise.
        t.setOnFocusChangeListener((x, f) -> { t.setBackgroundColor(f ? CYAN : PANEL); t.setTextColor(f ? BG : 0xffffffff); });
        t.setOnClickListener(x -> r.run());
        // Full width with an 8dp top margin; callers may change these params, as the toggle does.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(8); t.setLayoutParams(p); return t;
    }
    /**
     * Rounds dp times the screen density, so at density 2.0, dp(56) is 112 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private String t(String ar, String en, String fr) { return AppLanguage.text(language, ar, en, fr); }
}
