package com.meldatix.home;

import static com.meldatix.home.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.meldatix.home.stubs.StartRunner;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeManagementActivityTest {
    @Rule public final StandIns standIns = new StandIns();

    private Activity open() throws Exception {
        // The language is set before building, so the page texts match the English strings
        // asserted.
        store().setLanguage("en");
        Activity phone = Robolectric.buildActivity(NativeManagementActivity.class).setup().get();
        until(() -> text(root(phone)).contains("My Home"));
        return phone;
    }

    private void pair(View page, String code) {
        tap(page, "Pair a screen");
        AlertDialog dialog = dialog();
        edit(dialog.getWindow().getDecorView(), 0).setText(code);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void managesTheHouseholdItsScreensAndTheApp() throws Exception {
        // A TV registered directly with the API supplies a code that a screen is really waiting
        // on.
        HomeApiClient.Registration tv = new HomeApiClient().registerScreen();
        Activity phone = open();
        View page = root(phone);
        // The whole visible text in order: brand, tab names, household, sync status, language
        // toggle, dark mode and reset.
        assertEquals("MK Home\nHome\nScreens\nGallery\nCalendar\nHousehold\nAbout\nMy Home\nAll changes synced\nالعربية\nDark mode\nReset this device",
            StartRunner.visibleText(phone));

        tap(page, "Screens");
        pair(page, tv.pairingCode);
        until(() -> find(page, "Home TV") != null);
        // Reads the display with the TV's own token to confirm on the server that pairing took
        // effect.
        JSONObject display = new JSONObject(new HomeApiClient().fetchDisplay(tv.token).utf8());
        assertTrue(display.getBoolean("paired"));
        assertEquals("My Home", display.getJSONObject("home").getString("name"));

        // The stand-in answers one request at a time: holding it keeps the queue from draining.
        synchronized (standIns.server) {
            tap(page, "Edit");
            edit(dialog().getWindow().getDecorView(), 0).setText("Kitchen");
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            tap(page, "Gallery");
            tap(page, "MK Dark");
            tap(page, "Home");
            assertTrue(text(page).contains("Saved locally · sync pending"));
        }
        // Once released, the queue drains, and MK Dark is stored as the cinema-dark design.
        until(() -> text(page).contains("All changes synced"));
        JSONObject screen = session().getJSONArray("screens").getJSONObject(0);
        assertEquals("Kitchen", screen.getString("device_name"));
        assertEquals("cinema-dark", screen.getJSONObject("config").getString("display_design"));
        tap(page, "Screens");
        assertTrue(text(page), text(page).contains("Kitchen\nEdit"));
        tap(page, "Gallery");
        assertTrue(find(page, "MK Dark").isSelected());

        tap(page, "Calendar");
        tap(page, "Open calendar");
        // Each getNextStartedActivity call removes the intent it returns, so later checks never
        // see an earlier launch.
        assertEquals(NativeCalendarActivity.class.getName(), shadowOf(phone).getNextStartedActivity().getComponent().getClassName());
        tap(page, "Household");
        tap(page, "Favorite teams");
        assertEquals("teams", shadowOf(phone).getNextStartedActivity().getStringExtra(NativeHouseholdPreferencesActivity.EXTRA_MODE));
        tap(page, "Cities & clocks");
        Intent clocks = shadowOf(phone).getNextStartedActivity();
        assertEquals(NativeHouseholdPreferencesActivity.class.getName(), clocks.getComponent().getClassName());
        assertEquals("clocks", clocks.getStringExtra(NativeHouseholdPreferencesActivity.EXTRA_MODE));
        tap(page, "About");
        tap(page, "About MK Home");
        Intent about = shadowOf(phone).getNextStartedActivity();
        assertEquals(NativeAboutActivity.class.getName(), about.getComponent().getClassName());
        // About receives the current language as an extra.
        assertEquals("en", about.getStringExtra("language"));

        tap(page, "Home");
        tap(page, "العربية");
        // The root is fetched again after the switch; the labels turn Arabic while the household
        // name stays as saved.
        View arabic = root(phone);
        assertTrue(text(arabic).contains("الرئيسية\nالشاشات\nالمعرض\nالتقويم\nالمنزل\nحول\nMy Home\nتمت المزامنة\nEnglish"));
        assertEquals("ar", store().language());
        tap(arabic, "الوضع الداكن");
        // The Arabic dark-mode entry turns dark mode on.
        assertTrue(NativeTheme.dark(phone));
    }

    @Test public void refusesAMalformedOrUnknownPairingCode() throws Exception {
        Activity phone = open();
        View page = root(phone);
        tap(page, "Screens");
        pair(page, "12345");
        // Five digits are refused with a toast.
        assertEquals("The code must be exactly 6 digits.", ShadowToast.getTextOfLatestToast());
        // Picks a six-digit code that differs from the one just registered, so no screen waits for
        // it.
        String unknown = new HomeApiClient().registerScreen().pairingCode.equals("000000") ? "000001" : "000000";
        pair(page, unknown);
        // The refusal comes from the server, so the toast is awaited.
        until(() -> "No screen is waiting for this code.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(text(page).contains("No screens yet."));
    }

    @Test public void resetLeavesTheHouseholdAndSignsInAnew() throws Exception {
        Activity phone = open();
        // The household code is kept to show that reset joins a different household.
        String before = store().loadMemberToken(), household = session().getString("household_code");
        tap(root(phone), "Reset this device");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Waits for a new member token and for the page to load again.
        until(() -> store().loadMemberToken() != null && !store().loadMemberToken().equals(before) && text(root(phone)).contains("My Home"));
        assertTrue(!household.equals(session().getString("household_code")));
    }
}
