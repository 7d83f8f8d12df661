/*
 * Robolectric test of the calendar screen for a household whose state another phone also changes.
 * It checks that past events are hidden, new events are validated before saving, and deleted
 * events stay in the state marked deleted. An edit that meets a newer revision is refused, the
 * list reloads, and saving again succeeds.
 */
package com.meldatix.home;

import static com.meldatix.home.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeCalendarActivityTest {
    @Rule public final StandIns standIns = new StandIns();

    private static JSONObject event(String id, String title, LocalDate date, String time) throws Exception {
        // An empty time makes the event all day.
        return new JSONObject().put("id", id).put("title", title).put("date", date.toString()).put("time", time).put("allDay", time.isEmpty());
    }

    /** Another phone of the household saves an event. */
    private static void elsewhere(JSONObject event) throws Exception {
        JSONObject session = session(), state = session.getJSONObject("state");
        state.getJSONArray("events").put(event);
        // Syncs with the revision just read, so the change becomes the household's newest state.
        new HomeApiClient().syncState(store().deviceId(), store().loadMemberToken(), session.getInt("revision"), state);
    }

    /** The household's stored event with this id or title. */
    private static JSONObject saved(String key) throws Exception {
        JSONArray events = session().getJSONObject("state").getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // Matches by id or by title; null when no event matches.
            if (key.equals(event.optString("id")) || key.equals(event.optString("title"))) return event;
        }
        return null;
    }

    @Test public void keepsTheFamilyCalendarInStepWithTheHousehold() throws Exception {
        signIn();
        LocalDate today = LocalDate.now();
        elsewhere(event("trip", "Old trip", today.minusDays(1), ""));
        elsewhere(event("dentist", "Dentist", today.plusDays(1), "10:00"));
        Activity phone = Robolectric.buildActivity(NativeCalendarActivity.class).setup().get();
        View page = root(phone);
        // Only tomorrow's event counts as upcoming; yesterday's trip is not shown.
        until(() -> text(page).contains("My Home · 1 upcoming events\n" + today.plusDays(1) + " · 10:00\nDentist\n"));
        assertFalse(text(page).contains("Old trip"));

        tap(page, "Add");
        AlertDialog editor = dialog();
        View form = editor.getWindow().getDecorView();
        press(editor, AlertDialog.BUTTON_POSITIVE);
        // Saving with an empty title keeps the dialog open and marks the title field.
        assertEquals("Enter a title", edit(form, 0).getError().toString());
        edit(form, 0).setText("Picnic");
        // The date field is found by its text, which starts as today's date.
        find(form, today.toString()).setText(today.minusDays(1).toString());
        press(editor, AlertDialog.BUTTON_POSITIVE);
        // A past date is refused with a message in the form.
        assertTrue(text(form).contains("Choose today or a future date."));
        find(form, today.minusDays(1).toString()).setText(today.plusDays(2).toString());
        press(editor, AlertDialog.BUTTON_POSITIVE);
        until(() -> !editor.isShowing() && text(page).contains("2 upcoming events"));
        // The list is ordered by date, and an event without a time shows All day.
        assertTrue(text(page).contains("Dentist\nEdit\nDelete\n" + today.plusDays(2) + " · All day\nPicnic\n"));
        assertEquals(today.plusDays(2).toString(), saved("Picnic").getString("date"));

        tap((View) find(page, "Picnic").getParent(), "Delete");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        until(() -> text(page).contains("1 upcoming events"));
        assertEquals("Event deleted.", ShadowToast.getTextOfLatestToast());
        // Deletion keeps the event in the household state, marked deleted, while the list drops
        // it.
        assertTrue(saved("Picnic").getBoolean("deleted"));

        tap((View) find(page, "Dentist").getParent(), "Edit");
        AlertDialog change = dialog();
        edit(change.getWindow().getDecorView(), 0).setText("Dentist at noon");
        // Another phone saves while the editor is open, so the first save meets a newer revision.
        elsewhere(event("football", "Football", today, ""));
        press(change, AlertDialog.BUTTON_POSITIVE);
        // The refused save keeps the dialog open with this message and reloads the list, which now
        // shows Football; pressing save again then succeeds.
        until(() -> text(change.getWindow().getDecorView()).contains("Home data changed. Review the event, then save again."));
        assertTrue(text(page).contains("Football"));
        press(change, AlertDialog.BUTTON_POSITIVE);
        until(() -> !change.isShowing() && text(page).contains("Football\nEdit\nDelete\n" + today.plusDays(1) + " · 10:00\nDentist at noon\n"));
        assertEquals("Dentist at noon", saved("dentist").getString("title"));
        assertEquals("Football", saved("football").getString("title"));
    }
}
