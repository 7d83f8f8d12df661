/*
 * Builds an About screen in code each time the activity resumes. Phones get a themed page with the
 * app identity, device and network details, and link buttons. Televisions get a centred logo,
 * name, version and Back button only. The display language comes from the launch intent, is
 * overridden by saved instance state, and can be switched from a dialog that rebuilds the page.
 * Link buttons go through openLink, which tries a view intent; if starting it throws, it shows a
 * dialog with the selectable URL and a QR code to scan with a phone.
 */
package com.meldatix.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/** Native About screen; televisions only show the app identity. */
public final class NativeAboutActivity extends Activity {
    /**
     * Language code used by every t() lookup and by the layout direction; only "ar" switches the
     * layout to right-to-left.
     */
    private String language;
    /**
     * Decided once in onCreate, before the theme is applied, so the television path never calls
     * NativeTheme.
     */
    private boolean tv;

    @Override protected void onCreate(Bundle state) {
        // The theme is applied before super.onCreate; televisions keep the default theme and rely
        // on fixed dark colours instead.
        tv = DeviceProfileResolver.isTelevision(this);
        if (!tv) NativeTheme.apply(this);
        super.onCreate(state);
        language = AppLanguage.normalize(getIntent().getStringExtra("language"));
        // Saved state takes precedence over the intent extra, so a language picked in the dialog
        // survives recreation; the intent value stays as the default when the key is absent.
        if (state != null) language = state.getString("language", language);
    }

    /**
     * The whole view tree is rebuilt on every resume, so texts follow the current language and the
     * connection status is read afresh.
     */
    @Override protected void onResume() { super.onResume(); render(); }
    @Override protected void onSaveInstanceState(Bundle state) {
        state.putString("language", language);
        super.onSaveInstanceState(state);
    }

    /**
     * Returns the Arabic, English or French variant for the current language via AppLanguage.
     */
    private String t(String ar, String en, String fr) { return AppLanguage.text(language, ar, en, fr); }
    /**
     * Text colour is a fixed light ink on the dark television background, otherwise the theme's
     * ink with a dark fallback.
     */
    private int ink() { return tv ? 0xffedf3fb : NativeTheme.ink(this, 0xff172333); }

    /**
     * Returns early on televisions, so the rest builds the phone layout: a top bar above a
     * scrolling body with identity, description, diagnostics and link buttons.
     */
    private void render() {
        if (tv) { renderTvIdentityOnly(); return; }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(tv ? 32 : 16), dp(16), dp(tv ? 32 : 16), dp(12));
        root.setBackgroundColor(tv ? 0xff0d1118 : NativeTheme.surface(this, 0xfff4f6f8));
        root.setLayoutDirection("ar".equals(language) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = action(t("رجوع", "Back", "Retour"), this::finish); top.addView(back);
        TextView title = text(t("حول التطبيق", "About app", "À propos"), tv ? 26 : 20);
        title.setGravity(Gravity.CENTER); top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // The language button shows the current code in upper case, for example EN; picking an
        // item maps its index 0, 1 or 2 to ar, en or fr and rebuilds the page in place.
        top.addView(action(language.toUpperCase(Locale.ROOT), () -> new AlertDialog.Builder(this)
                .setItems(new String[]{"العربية", "English", "Français"}, (d, i) -> {
                    language = new String[]{"ar", "en", "fr"}[i]; render();
                }).show()));
        root.addView(top);

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout identity = new LinearLayout(this); identity.setGravity(Gravity.CENTER_VERTICAL);
        ImageView app = new ImageView(this); app.setImageResource(R.mipmap.ic_launcher); app.setContentDescription("MK Home");
        identity.addView(app, new LinearLayout.LayoutParams(dp(tv ? 64 : 48), dp(tv ? 64 : 48)));
        TextView name = text("MK Home · " + version(), tv ? 24 : 18); name.setPadding(dp(12), 0, dp(12), 0); identity.addView(name); content.addView(identity);
        content.addView(text(t("حوّل تلفازك إلى شاشة عائلية مفيدة، وأدرها بسهولة من هاتفك.", "Turn your TV into a useful family screen, managed easily from your phone.", "Transformez votre téléviseur en écran familial utile, géré facilement depuis votre téléphone."), tv ? 19 : 14));

        // Diagnostic block with manufacturer and model, OS release and API level, package name,
        // and network status, each on its own line.
        String status = connection();
        // Sync status and screen ID come only from intent extras and are appended only when tv is
        // set; a missing or empty screen ID is left out.
        String screenId = getIntent().getStringExtra("screen_id");
        String proof = Build.MANUFACTURER + " · " + Build.MODEL + "\nAndroid " + Build.VERSION.RELEASE + " · API " + Build.VERSION.SDK_INT + "\n" + getPackageName() + "\n" + status;
        if (tv) {
            proof += "\n" + t("اتصال MK Home: ", "MK Home connection: ", "Connexion MK Home : ") + serviceStatus();
            if (screenId != null && !screenId.isEmpty()) proof += "\n" + t("معرّف الشاشة: ", "Screen ID: ", "ID écran : ") + screenId;
        }
        TextView proofView = text(proof, tv ? 18 : 13); proofView.setPadding(0, dp(10), 0, dp(8)); content.addView(proofView);

        LinearLayout actions = new LinearLayout(this); actions.setOrientation(tv ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // The update target depends on which installer put the app on the device; see updateUrl.
        actions.addView(action(t("التحقق من التحديثات", "Check for updates", "Vérifier les mises à jour"), () -> openLink(this, updateUrl(), language)));
        actions.addView(action(t("الموقع الرسمي", "Official website", "Site officiel"), () -> openLink(this, "https://home.example", language)));
        content.addView(actions);
        LinearLayout legal = new LinearLayout(this);
        // The lambdas read language when tapped, so the lang query parameter matches the language
        // at that moment.
        legal.addView(action(t("تواصل معنا", "Contact us", "Nous contacter"), () -> openLink(this, "https://home.example/contact/?lang=" + language, language)), new LinearLayout.LayoutParams(0, -2, 1));
        legal.addView(action(t("سياسة الخصوصية", "Privacy policy", "Confidentialité"), () -> openLink(this, "https://home.example/privacy/?lang=" + language, language)), new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(legal);
        // Zero height with weight 1 lets the scroll view take all the space left below the top
        // bar.
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Safe-area padding and light system bars are for the phone layout; televisions go
        // full-screen landscape instead.
        if (!tv) { NativeUi.safeArea(root); NativeUi.lightSystemBars(getWindow()); }
        // Back takes focus so remote or keyboard navigation starts on it.
        setContentView(root); back.requestFocus();
        if (tv) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (tv) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Television view with the logo, name, version and Back centred, locked to landscape, with
     * sticky immersive flags hiding the status and navigation bars.
     */
    private void renderTvIdentityOnly() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER); root.setPadding(dp(48), dp(36), dp(48), dp(36));
        root.setBackgroundColor(0xff0d1118);
        root.setLayoutDirection("ar".equals(language) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.mk_home_official); logo.setAdjustViewBounds(true);
        root.addView(logo, new LinearLayout.LayoutParams(dp(180), dp(96)));
        TextView name = text("MK Home", 32); name.setGravity(Gravity.CENTER); name.setPadding(0, dp(20), 0, dp(8));
        root.addView(name, new LinearLayout.LayoutParams(-1, -2));
        TextView full = text(t("الإصدار ", "Version ", "Version ") + version(), 22); full.setGravity(Gravity.CENTER);
        root.addView(full, new LinearLayout.LayoutParams(-1, -2));
        TextView back = action(t("رجوع", "Back", "Retour"), this::finish);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dp(220), -2);
        backParams.topMargin = dp(28); root.addView(back, backParams);
        setContentView(root); back.requestFocus();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Formats the name and code together; for example, versionName 1.4 and code 27 give "1.4
     * (27)". The long code is used from Android P and the int field before that; a dash is
     * returned if the package lookup fails.
     */
    private String version() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            return info.versionName + " (" + code + ")";
        } catch (PackageManager.NameNotFoundException ignored) { return "—"; }
    }

    /**
     * Reads last_sync as epoch milliseconds from the intent; zero or a missing extra means no sync
     * has happened yet.
     */
    private String serviceStatus() {
        long lastSync = getIntent().getLongExtra("last_sync", 0L);
        if (lastSync == 0L) return t("بانتظار أول مزامنة", "Awaiting first sync", "En attente de synchronisation");
        String time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(lastSync));
        // Confirmed only if the sync is under 60 seconds old and the offline extra is explicitly
        // false; for example, a sync 30 s ago with offline missing is still unconfirmed, because
        // the default is true.
        boolean confirmed = System.currentTimeMillis() - lastSync < 60_000L && !getIntent().getBooleanExtra("offline", true);
        return confirmed
                ? t("آخر اتصال ناجح: ", "Last successful connection: ", "Dernière connexion réussie : ") + time
                : t("غير مؤكد · آخر مزامنة: ", "Unconfirmed · last sync: ", "Non confirmée · dernière synchro : ") + time;
    }

    /**
     * Reports connected only when the active network has the validated capability; a missing
     * manager, active network or capabilities object all yield the unavailable text.
     */
    private String connection() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ? t("الإنترنت متصل", "Internet connected", "Internet connecté")
                : t("الإنترنت غير متاح أو غير مؤكد", "Internet unavailable or unconfirmed", "Internet indisponible ou non confirmé");
    }

    /**
     * Google Play installs get their store page; every other installer, an unknown one, or any
     * exception during the lookup falls back to the download page.
     */
    private String updateUrl() {
        try {
            // Android R and later use getInstallSourceInfo; earlier versions use
            // getInstallerPackageName.
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName()
                    : getPackageManager().getInstallerPackageName(getPackageName());
            if ("com.android.vending".equals(installer)) return "https://play.google.com/store/apps/details?id=" + getPackageName();
        } catch (Exception ignored) {}
        return "https://home.example/download.php";
    }

    /** Opens a link, with a phone-scannable QR fallback when no activity can handle it. */
    static void openLink(Activity activity, String url, String language) {
        // Any runtime exception from startActivity, such as no activity able to handle the intent,
        // falls through to the fallback dialog.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return;
        } catch (RuntimeException ignored) {}

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL); panel.setGravity(Gravity.CENTER);
        // These are raw pixels, not dp, since this static helper does not use the instance dp().
        panel.setPadding(24, 16, 24, 16);
        // The URL text is selectable so it can still be copied if QR generation fails.
        TextView link = new TextView(activity); link.setText(url); link.setTextSize(18);
        link.setTextIsSelectable(true); panel.addView(link);
        try {
            // Encodes the URL into a 400 by 400 matrix and copies it pixel by pixel, black for set
            // cells and white otherwise.
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 400, 400);
            Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++)
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            ImageView qr = new ImageView(activity); qr.setImageBitmap(bitmap);
            qr.setContentDescription(AppLanguage.text(language, "افتح الرابط بهاتفك", "Open link on your phone", "Ouvrir sur votre téléphone"));
            // Displayed at 200 dp; at density 2.0 that is 400 px, matching the bitmap one to one.
            int size = Math.round(200 * activity.getResources().getDisplayMetrics().density);
            panel.addView(qr, new LinearLayout.LayoutParams(size, size));
        } catch (Exception ignored) {}
        new AlertDialog.Builder(activity)
                .setTitle(AppLanguage.text(language, "افتح الرابط بهاتفك", "Open on your phone", "Ouvrir sur votre téléphone"))
                .setView(panel).setPositiveButton(android.R.string.ok, null).show();
    }
    /**
     * Every label in the screen is built here, so all share the ink colour and the NativeUi
     * typeface.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(this); view.setText(value); view.setTextColor(ink());
        view.setTextSize(size); NativeUi.typeface(view, false); return view;
    }
    /**
     * Buttons are styled text views that run the given action on click; with tv set they get a
     * dark fill and larger text.
     */
    private TextView action(String label, Runnable action) {
        TextView view = text(label, tv ? 18 : 14); view.setPadding(dp(12), dp(8), dp(12), dp(8));
        NativeUi.button(view, tv ? 0xff172333 : 0xffffffff, 0xff435369, dp(12));
        view.setOnClickListener(v -> action.run()); return view;
    }
    /**
     * Rounds dp to pixels using the display density; for example, 12 dp at density 2.75 gives 33
     * px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
