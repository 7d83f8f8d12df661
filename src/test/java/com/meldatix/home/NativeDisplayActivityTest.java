package com.meldatix.home;

import static com.meldatix.home.stubs.StartRunner.visibleText;
import static com.meldatix.home.stubs.StartRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The qualifiers run the activity in television UI mode on a 960 by 540 landscape screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class NativeDisplayActivityTest {
    /**
     * Expected dashboard backgrounds as read by background(): LIGHT with no design set, WARM for
     * the warm-gallery design and DARK after MK Dark is chosen.
     */
    private static final int LIGHT = 0xFFF3F5F9, DARK = 0xFF0B0E13, WARM = 0xFFF4EADB;
    /**
     * Single-quoted JSON fragment that json() turns into valid JSON; it adds one extra clock,
     * which the dashboard shows under the tag clock:Africa/Cairo.
     */
    private static final String CAIRO = "'extra_clocks':[{'city':'Cairo','display_name':'Cairo',"
            + "'timezone':'Africa/Cairo','latitude':30.04,'longitude':31.23}]";
    @Rule public final StandIns standIns = new StandIns();
    private final Context context = RuntimeEnvironment.getApplication();
    private final HomeApiClient phone = new HomeApiClient();
    /**
     * Controller of the running activity; it is null between reopen() and the next start().
     */
    private ActivityController<NativeDisplayActivity> open;

    /**
     * Tears down only a still-open activity, because reopen() has already destroyed and nulled the
     * earlier one.
     */
    @After public void close() { if (open != null) open.pause().stop().destroy(); }

    @Test public void newDisplayShowsCodeAndQrThenThePairedDashboard() throws Exception {
        Activity tv = start();
        // The pairing code shows as two groups of three digits separated by two spaces.
        assertTrue(waitFor(() -> visibleText(tv).matches("(?s).*\\d{3}  \\d{3}.*"), 5_000));
        ImageView qr = (ImageView) withText(tv, "Pairing QR code", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        // Joins the two groups, so "123  456" becomes "123456", the form pairScreen takes.
        String code = visibleText(tv).replaceAll("(?s).*?(\\d{3})  (\\d{3}).*", "$1$2");

        // The phone signs in, and its member token authorises the pairing, the screen update and
        // the state sync that follow.
        HomeApiClient.Session session = phone.bootstrap("phone", null);
        String member = session.memberToken;
        String id = phone.pairScreen("phone", member, code).getJSONObject("screen").getString("id");
        // The screen config picks the warm-gallery design, one favourite team with id 101 and the
        // Cairo clock.
        phone.updateScreen("phone", member, id, "Salon", json("{'display_design':'warm-gallery',"
                + "'sports':{'teams':[{'id':101,'name':'Al Ahly'}]}," + CAIRO + "}"));
        // The event is dated tomorrow from LocalDate.now(), so the assertion does not depend on
        // the run date; the write is based on the revision that bootstrap returned.
        phone.syncState("phone", member, session.json.getInt("revision"), json("{'settings':{'household':"
                + "'Nour Family'},'events':[{'id':'e1','title':'Dentist','date':'" + LocalDate.now().plusDays(1)
                + "','time':'10:00'}]}"));

        String logo = standIns.server.baseUrl().replace("/api", "/media/team-101.png");
        // Waits up to 8 seconds for both the synced household name and a BitmapDrawable in the
        // logo view.
        assertTrue(waitFor(() -> visibleText(tv).contains("Nour Family") && logoBitmap(tv, logo), 8_000));
        String shown = visibleText(tv);
        // The match is expected with home team, "vs" and opponent on separate lines.
        assertTrue(shown, shown.contains("Dentist") && shown.contains("Al Ahly\nvs\nZamalek") && shown.contains("Cairo"));
        NativeTvDashboardView dashboard = dashboard(tv);
        // The local clock and the Cairo clock are found by tag, and each must read as HH:mm.
        assertTrue(((TextView) dashboard.findViewWithTag("clock")).getText().toString().matches("\\d\\d:\\d\\d"));
        assertTrue(((TextView) dashboard.findViewWithTag("clock:Africa/Cairo")).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(WARM, background(dashboard));
    }

    @Test public void mkDarkChosenInTheOptionsRedrawsTheDashboard() throws Exception {
        // With no config or state, the dashboard shows the default household name "My Home" on the
        // LIGHT background.
        pairedScreen(null, null);
        Activity tv = start();
        assertTrue(waitFor(() -> visibleText(tv).contains("My Home"), 5_000));
        assertEquals(LIGHT, background(dashboard(tv)));
        // The dashboard must change to DARK in the same activity, without a restart.
        chooseDark(tv);
        assertEquals(DARK, background(dashboard(tv)));
    }

    @Test public void remoteKeysMoveOpenAndCloseThenReachTheOptions() throws Exception {
        // The SSID and password hold ; : and , so the Wi-Fi QR content has to escape them.
        pairedScreen(json("{" + CAIRO + ",'sports':{'teams':[{'id':101,'name':'Al Ahly'}]}}"),
                json("{'settings':{'wifi':{'ssid':'Home;5G','password':'a:b,c'}}}"));
        NativeDisplayActivity tv = start();
        assertTrue(waitFor(() -> visibleText(tv).contains("Home;5G") && visibleText(tv).contains("Prayer times"), 5_000));
        NativeTvDashboardView dashboard = dashboard(tv);
        // The first BACK opens the options panel instead of finishing; a second BACK closes it and
        // the activity keeps running.
        key(tv, KeyEvent.KEYCODE_BACK);
        assertTrue(visibleText(tv).contains("Display options"));
        key(tv, KeyEvent.KEYCODE_BACK);
        assertFalse(visibleText(tv).contains("Display options"));
        assertFalse(tv.isFinishing());

        // The expected focus order puts the prayers tile above the wifi tile.
        key(tv, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(dashboard.findViewWithTag("prayers"), dashboard.findFocus());
        key(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(dashboard.findViewWithTag("wifi"), dashboard.findFocus());
        // OK on the wifi tile opens an overlay tagged wifi_overlay that holds the QR image
        // wifi_qr.
        key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        ImageView qr = (ImageView) dashboard.findViewWithTag("wifi_qr");
        // decode() reads the QR back; the SSID and password characters ; : and , must appear
        // backslash-escaped.
        assertEquals("WIFI:T:WPA;S:Home\\;5G;P:a\\:b\\,c;;", decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        // A refresh that brings the same model leaves the overlay open.
        key(tv, KeyEvent.KEYCODE_MENU);
        // Reconnect makes the activity refresh from the server.
        select(tv, "☰ Display");
        select(tv, "Reconnect");
        // Waits for the offline banner to clear before checking that the overlay survived.
        assertTrue(waitFor(() -> !visibleText(tv).contains("Offline · reconnecting"), 5_000));
        assertNotNull(dashboard.findViewWithTag("wifi_overlay"));
        key(tv, KeyEvent.KEYCODE_BACK);
        assertNull(dashboard.findViewWithTag("wifi_overlay"));
        // UP then OK opens the prayer detail tagged prayer_focus; BACK then closes only that
        // overlay and does not open the options panel.
        key(tv, KeyEvent.KEYCODE_DPAD_UP);
        key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(dashboard.findViewWithTag("prayer_focus"));
        key(tv, KeyEvent.KEYCODE_BACK);
        assertNull(dashboard.findViewWithTag("prayer_focus"));
        assertFalse(visibleText(tv).contains("Display options"));

        // MENU opens the connection options panel directly.
        key(tv, KeyEvent.KEYCODE_MENU);
        assertTrue(visibleText(tv).contains("Display connection options"));
        select(tv, "▦ Apps");
        // getNextStartedActivity removes the intent it returns, so each check sees only the launch
        // from the select just before it.
        assertEquals(NativeTvAppsActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
        select(tv, "ⓘ About");
        assertEquals(NativeAboutActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void offlineCopyExpiryAndServerRejections() throws Exception {
        SecureTokenStore tokens = new SecureTokenStore(context);
        // The server never issued this token; the activity is expected to show a pairing code and
        // store a different token.
        tokens.save("never-issued");
        Activity unknown = start();
        assertTrue(waitFor(() -> visibleText(unknown).matches("(?s).*\\d{3}  \\d{3}.*"), 5_000));
        assertNotEquals("never-issued", tokens.load());
        // Each phase ends with reopen() so the next start() reads the stored token and cache
        // afresh.
        reopen();

        // The screen is paired and then removed on the server, so the stored token belongs to a
        // screen that no longer exists.
        standIns.server.removeScreen(pairedScreen(null, null));
        Activity removed = start();
        assertTrue(waitFor(() -> visibleText(removed).contains("Screen not found. Reconnect or pair a new screen."), 5_000));
        reopen();

        // Pairs another screen, whose token replaces the removed one.
        pairedScreen(null, null);
        Activity online = start();
        assertTrue(waitFor(() -> visibleText(online).contains("My Home"), 5_000));
        assertFalse(visibleText(online).contains("Offline · reconnecting"));
        // Dark is chosen while online, so the copy saved for offline use carries DARK.
        chooseDark(online);
        reopen();
        // With the server stopped, the activity must fall back to the saved copy, showing its
        // household and DARK under the offline banner.
        standIns.server.stop();
        Activity offline = start();
        assertTrue(waitFor(() -> visibleText(offline).contains("Offline · reconnecting"), 3_000));
        assertTrue(visibleText(offline).contains("My Home"));
        assertEquals(DARK, background(dashboard(offline)));
        reopen();

        // Re-saves the cached JSON with a sync time 7 days and 1 minute back, just past the 7-day
        // limit, so the next start refuses the copy and shows the expiry message.
        SecureDisplayCache cache = new SecureDisplayCache(context);
        long now = System.currentTimeMillis();
        cache.save(cache.load(now).json, now - Duration.ofDays(7).plusMinutes(1).toMillis());
        Activity expired = start();
        assertTrue(waitFor(() -> visibleText(expired).contains("The 7-day offline copy expired."), 3_000));
        assertFalse(visibleText(expired).contains("My Home"));
    }

    @Test public void screenOnWithWakeEnabledRequestsTheDisplayAfterTheDelay() throws Exception {
        start();
        SharedPreferences startup = TvStartupSettings.preferences(context);
        // With wake off, a screen-on broadcast records no last_event even after 1600 ms.
        startup.edit().putBoolean("wake", false).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertNull(startup.getString("last_event", null));
        startup.edit().putBoolean("wake", true).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // idle() delivers the broadcast first, so the 1499 ms that follow start once the receiver
        // has run.
        idle();
        // Nothing is recorded at 1499 ms, and one more millisecond makes 1500 ms, when the wake
        // request records last_event "wake" and last_result "requested".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertNull(startup.getString("last_event", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("wake", startup.getString("last_event", null));
        assertEquals("requested", startup.getString("last_result", null));
    }

    /** Registers a TV, pairs it from a new household's phone and leaves its token stored, as a paired TV has it. */
    private String pairedScreen(JSONObject config, JSONObject state) throws Exception {
        // Registering gives the TV its pairing code and token.
        HomeApiClient.Registration tv = phone.registerScreen();
        HomeApiClient.Session session = phone.bootstrap("phone", null);
        String member = session.memberToken;
        String id = phone.pairScreen("phone", member, tv.pairingCode).getJSONObject("screen").getString("id");
        if (config != null) phone.updateScreen("phone", member, id, "Salon", config);
        if (state != null) phone.syncState("phone", member, session.json.getInt("revision"), state);
        // With the TV token stored, the next start() behaves as a paired TV.
        new SecureTokenStore(context).save(tv.token);
        return id;
    }

    private static void chooseDark(Activity tv) {
        key(tv, KeyEvent.KEYCODE_MENU);
        String options = visibleText(tv);
        // All three designs must be listed before MK Dark is clicked, and withText fails unless
        // exactly one view matches.
        assertTrue(options, options.contains("MK Light") && options.contains("MK Dark") && options.contains("MK Warm"));
        withText(tv, "MK Dark", View.FIND_VIEWS_WITH_TEXT).performClick();
    }

    private NativeDisplayActivity start() {
        // setup() takes the activity through create, start, resume and visible.
        open = Robolectric.buildActivity(NativeDisplayActivity.class).setup();
        return open.get();
    }

    private void reopen() { open.pause().stop().destroy(); open = null; }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Delivers a remote key as the system does: down, then up, through the activity. */
    private static void key(Activity tv, int code) {
        // Both halves are sent, because the activity may act on either one.
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Runs the work that the key posted before the caller asserts.
        idle();
    }

    /** Moves focus to a panel entry, as the system's focus search does, and presses OK on it. */
    private static void select(Activity tv, String label) {
        // requestFocus must succeed, so the entry has to be focusable.
        assertTrue(label, withText(tv, label, View.FIND_VIEWS_WITH_TEXT).requestFocus());
        key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // Copies ARGB pixels row by row, with a stride equal to the width, into the luminance
        // source ZXing decodes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /**
     * Lets tests write JSON with single quotes; any apostrophe inside a value would turn into a
     * double quote as well.
     */
    private static JSONObject json(String text) throws Exception { return new JSONObject(text.replace('\'', '"')); }

    /**
     * Works only for a plain colour background; any other drawable fails the cast.
     */
    private static int background(View view) { return ((ColorDrawable) view.getBackground()).getColor(); }

    private static boolean logoBitmap(Activity tv, String url) {
        // Finds the logo by a tag equal to its URL.
        ImageView logo = (ImageView) tv.getWindow().getDecorView().findViewWithTag(url);
        return logo != null && logo.getDrawable() instanceof BitmapDrawable;
    }

    private static View withText(Activity tv, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        tv.getWindow().getDecorView().findViewsWithText(found, text, flags);
        // Requires exactly one match, and the failure message names the text.
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    private static NativeTvDashboardView dashboard(Activity tv) {
        // The first child of the content frame is the activity's root, and the dashboard must be
        // one of its direct children.
        ViewGroup root = (ViewGroup) ((ViewGroup) tv.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof NativeTvDashboardView) return (NativeTvDashboardView) root.getChildAt(i);
        throw new AssertionError("no dashboard");
    }
}
