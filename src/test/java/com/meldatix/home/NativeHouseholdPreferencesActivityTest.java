package com.meldatix.home;

import static com.meldatix.home.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeHouseholdPreferencesActivityTest {
    @Rule public final StandIns standIns = new StandIns();
    private final HomeApiClient api = new HomeApiClient();

    /**
     * Takes the current session, replaces one settings key and syncs at that session's revision,
     * so the whole earlier list for the key is overwritten.
     */
    private void settings(String key, JSONArray values) throws Exception {
        JSONObject session = session(), state = session.getJSONObject("state");
        state.getJSONObject("settings").put(key, values);
        api.syncState(store().deviceId(), store().loadMemberToken(), session.getInt("revision"), state);
    }

    private Activity open(String mode) {
        return Robolectric.buildActivity(NativeHouseholdPreferencesActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), NativeHouseholdPreferencesActivity.class)
                .putExtra(NativeHouseholdPreferencesActivity.EXTRA_MODE, mode)).setup().get();
    }

    /**
     * Returns the dialog's decor view, so later lookups search the dialog and not the page.
     */
    private static View search(View page, String query) {
        tap(page, "Add");
        View box = dialog().getWindow().getDecorView();
        edit(box, 0).setText(query);
        return box;
    }

    /**
     * The city name doubles as the display name.
     */
    private static JSONObject clock(String city, String zone, double latitude, double longitude) throws Exception {
        return new JSONObject().put("city", city).put("display_name", city).put("timezone", zone).put("latitude", latitude).put("longitude", longitude);
    }

    @Test public void keepsTheHouseholdCitiesAndTheScreensUsingThem() throws Exception {
        String token = signIn(), device = store().deviceId();
        JSONObject cairo = clock("Cairo", "Africa/Cairo", 30.0444, 31.2357);
        // Pairs a screen from this device and gives it the Cairo clock, so one saved city is in
        // use on a screen.
        String screen = api.pairScreen(device, token, api.registerScreen().pairingCode).getJSONObject("screen").getString("id");
        api.updateScreen(device, token, screen, "Home TV", new JSONObject().put("extra_clocks", new JSONArray().put(cairo)));
        // Caches the session from before Paris is added, so the activity first renders a list with
        // only Cairo.
        new SecureMobileStore(RuntimeEnvironment.getApplication(), "session")
            .save(new JSONObject().put("device", device).put("session", session()).toString(), System.currentTimeMillis());
        settings("extraClocks", new JSONArray().put(clock("Paris", "Europe/Paris", 48.8566, 2.3522)).put(cairo));

        Activity phone;
        View page;
        // The stand-in answers one request at a time: holding it keeps the fresh session back.
        synchronized (standIns.server) {
            phone = open(NativeHouseholdPreferencesActivity.MODE_CLOCKS);
            page = root(phone);
            until(() -> text(page).contains("1 saved cities · 1 on screens\nCairo\nAfrica/Cairo\n×\n"));
            tap((View) find(page, "Cairo").getParent().getParent(), "×");
        }
        // After release the fresh session lists both cities; confirming the removal drops Cairo
        // and leaves 0 cities on screens.
        until(() -> text(page).contains("2 saved cities · 1 on screens\nParis\nEurope/Paris\n×\nCairo\n"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(text(page), text(page).contains("1 saved cities · 0 on screens\nParis\nEurope/Paris\n×\n"));

        // One letter brings the two-character minimum; "ri" gives 3 results, with Paris marked
        // Added and disabled.
        View box = search(page, "r");
        until(() -> text(box).contains("Enter 2 characters or more"));
        edit(box, 0).setText("ri");
        until(() -> text(box).contains("3 results"));
        TextView added = find(box, "Paris");
        assertEquals("Paris\nFrance · Île-de-France · Added", added.getText().toString());
        assertFalse(added.isEnabled());
        assertEquals("Madrid\nSpain · Community of Madrid", find(box, "Madrid").getText().toString());
        // Madrid is listed at once, before syncing, and the test waits for the queue to empty
        // before reading the session.
        tap(box, "Madrid");
        assertTrue(text(page).contains("2 saved cities · 0 on screens\nParis\nEurope/Paris\n×\nMadrid\n"));
        until(() -> !NativeSyncQueue.get(phone).pending());
        JSONObject session = session();
        JSONArray saved = session.getJSONObject("state").getJSONObject("settings").getJSONArray("extraClocks");
        assertEquals(2, saved.length());
        assertEquals("Paris", saved.getJSONObject(0).getString("city"));
        assertEquals("Madrid", saved.getJSONObject(1).getString("city"));
        // Removing Cairo from the household also emptied the screen's extra_clocks.
        assertEquals(0, session.getJSONArray("screens").getJSONObject(0).getJSONObject("config").getJSONArray("extra_clocks").length());
    }

    @Test public void teamsRefuseShortQueriesRepeatsAndANinthAndLeaveTheirScreensWhenRemoved() throws Exception {
        String token = signIn(), device = store().deviceId();
        JSONObject ismaily = new JSONObject().put("id", 99).put("name", "Ismaily");
        JSONArray teams = new JSONArray().put(ismaily);
        // Ismaily and teams 101 to 107 make 8 favourites, and the toast on a ninth shows 8 is the
        // limit.
        for (int id = 101; id <= 107; id++) teams.put(new JSONObject().put("id", id).put("name", "Team " + id));
        settings("favoriteTeams", teams);
        String screen = api.pairScreen(device, token, api.registerScreen().pairingCode).getJSONObject("screen").getString("id");
        // The screen shows Ismaily and the team at index 1, id 101.
        api.updateScreen(device, token, screen, "Home TV", new JSONObject().put("sports", new JSONObject().put("teams", new JSONArray().put(ismaily).put(teams.get(1)))));
        Activity phone = open(NativeHouseholdPreferencesActivity.MODE_TEAMS);
        View page = root(phone);
        until(() -> text(page).contains("8 teams in Home"));

        // Teams need 3 characters, against 2 for cities.
        View box = search(page, "Wy");
        until(() -> text(box).contains("Enter 3 characters or more"));
        edit(box, 0).setText("Wyd");
        until(() -> text(box).contains("1 results"));
        tap(box, "Wydad AC");
        assertEquals("Maximum reached.", ShadowToast.getTextOfLatestToast());

        View again = search(page, "Ahl");
        until(() -> text(again).contains("Al Ahly\nEgypt · Added"));
        TextView repeat = find(again, "Al Ahly");
        assertFalse(repeat.isEnabled());
        // performClick reaches the handler even though the view is disabled, and it answers with a
        // toast.
        repeat.performClick();
        assertEquals("Already added.", ShadowToast.getTextOfLatestToast());
        assertTrue(text(page).contains("8 teams in Home"));
        // The refused additions queue nothing and the count stays at 8.
        assertFalse(NativeSyncQueue.get(phone).pending());

        // The remove button is searched in the row two parents above the name view.
        tap((View) find(page, "Ismaily").getParent().getParent(), "×");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Removing Ismaily leaves 7, with Team 101 first.
        assertTrue(text(page).contains("7 teams in Home\nTeam 101\n"));
        until(() -> !NativeSyncQueue.get(phone).pending());
        JSONObject session = session();
        assertEquals(7, session.getJSONObject("state").getJSONObject("settings").getJSONArray("favoriteTeams").length());
        JSONArray shown = session.getJSONArray("screens").getJSONObject(0).getJSONObject("config").getJSONObject("sports").getJSONArray("teams");
        assertEquals(1, shown.length());
        // The screen keeps only team 101, because Ismaily was removed from its config as well.
        assertEquals(101, shown.getJSONObject(0).getInt("id"));
    }
}
