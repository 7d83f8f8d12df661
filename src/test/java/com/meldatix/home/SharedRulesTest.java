/*
 * Checks shared rules with small JSON fixtures: the three-way merge of screen edits, strict
 * calendar dates, upcoming-event ordering, the household team and clock library, match time and
 * status labels, id normalization, and dark-mode colours. Several checks compare an input's string
 * form before and after a call to prove it was not modified. The helper j relies on org.json
 * accepting unquoted keys and single-quoted strings.
 */
package com.meldatix.home;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void screenEditMergeKeepsLocalChangesAndOtherwiseTheServer() throws Exception {
        // Per key: local a 2 beats the server's 3. Unchanged b takes the server's 3, and n 1.0
        // counts as unchanged, so it takes 2. r, dropped by the server, is dropped. c, removed
        // locally, stays removed despite the server's 5. Nested s merges key by key, x local and y
        // server. d, new on the server, is added.
        JSONObject base = j("{a:1,b:1,n:1,r:1,c:1,s:{x:1,y:1}}"), local = j("{a:2,b:1,n:1.0,r:1,s:{x:2,y:1}}");
        String before = local.toString();
        assertEquals(canon(j("{a:2,b:3,n:2,s:{x:2,y:2},d:1}")),
            canon(ScreenEditMerge.merge(base, local, j("{a:3,b:3,n:2,c:5,s:{x:1,y:2},d:1}"))));
        assertEquals(before, local.toString());
        // With no base, local keys win and server-only keys are added.
        assertEquals(canon(j("{a:1,e:1}")), canon(ScreenEditMerge.merge(null, j("{a:1}"), j("{a:2,e:1}"))));
    }

    @Test public void calendarDatesAreStrictAndUpcomingEventsSorted() throws Exception {
        // Leap days follow the Gregorian rule (2000 is a leap year, 1900 is not). Months must be 1
        // to 12, days must fit the month, fields must be two digits, and no extra characters are
        // allowed.
        for (String good : new String[] {"2024-02-29", "2000-02-29", "2023-12-31"}) assertTrue(good, NativeCalendarData.validDate(good));
        for (String bad : new String[] {null, "2023-02-29", "1900-02-29", "2024-04-31", "2024-13-01", "2024-00-10", "2024-06-00", "2024-6-01", "2024-06-01 "}) {
            assertFalse(bad, NativeCalendarData.validDate(bad));
        }
        JSONObject state = j("{events:[{id:'p',date:'2026-07-31'},{id:'x',date:'2026-08-01',deleted:true},{id:'t',date:'2026-08-02',time:'08:00'},"
            + "{id:'n',date:'2026-08-01',time:'18:30'},{id:'m',date:'2026-08-01',time:'09:05'},{id:'a',date:'2026-08-01',time:'10:00',allDay:true},"
            + "{id:'e',date:'2026-08-01',time:''},'junk',{id:'n',date:'2026-08-09'}]}");
        String before = state.toString();
        List<String> order = new ArrayList<>();
        // From the given day on, p is past, x is deleted and junk is not an object, so all three
        // are skipped. All-day a and empty-time e come before the timed 09:05 and 18:30 events,
        // then the later days follow. Both events with id n are kept.
        for (JSONObject event : NativeCalendarData.upcoming(state, "2026-08-01")) order.add(event.getString("id"));
        assertEquals("[a, e, m, n, t, n]", order.toString());
        JSONObject moved = j("{id:'n',date:'2026-08-03'}");
        // The first n is replaced in place at index 3 and its later duplicate dropped, giving 8
        // entries. Changing moved after the call does not reach the returned array.
        JSONArray events = NativeCalendarData.withEvent(state, moved).getJSONArray("events");
        moved.put("date", "2026-09-09");
        assertEquals(8, events.length());
        assertEquals("2026-08-03", events.getJSONObject(3).getString("date"));
        // An unknown id is appended after all 9 existing entries, junk included, so it lands at
        // index 9.
        assertEquals("new", NativeCalendarData.withEvent(state, j("{id:'new'}")).getJSONArray("events").getJSONObject(9).getString("id"));
        assertEquals(before, state.toString());
    }

    @Test public void householdLibraryPrefersTheSettingsListAndDropsDuplicates() throws Exception {
        JSONObject home = j("{screens:[{config:{sports:{teams:[{id:103,name:'C'},{id:101,name:'A'}]},"
            + "extra_clocks:[{city:'Paris',timezone:'Europe/Paris',latitude:48.8566,longitude:2.3522}]}},'junk',"
            + "{config:{sports:{teams:[{id:103,name:'C again'},{id:0,name:'none'},{id:104,name:' '}]},extra_clocks:["
            + "{city:'Paris FR',timezone:'Europe/Paris',latitude:48.85661,longitude:2.35221},{display_name:'Dubai',timezone:'Asia/Dubai'},"
            + "{city:'dubai',timezone:'Asia/Dubai'},{city:'Nowhere',timezone:' '}]}}]}");
        // From the screens, first-seen order is kept and a repeated team id keeps its first name.
        // Id 0 and a blank name are dropped. In these clocks a later entry with an earlier
        // timezone is dropped, as is a blank timezone.
        assertEquals("[C, A]", names(HouseholdContent.library(home, true), "name"));
        assertEquals("[Paris, Dubai]", names(HouseholdContent.library(home, false), "display_name"));
        // Once settings exist they replace the screens. The empty name and non-object are skipped
        // and the later duplicate 105 is dropped. extraClocks that is not an array gives an empty
        // list with no fallback to the screens.
        home.put("state", j("{settings:{favoriteTeams:[{id:105,name:''},'junk',{id:105,name:'E'},{id:105,name:'E2'}],extraClocks:'broken'}}"));
        assertEquals("[E]", names(HouseholdContent.library(home, true), "name"));
        assertEquals(0, HouseholdContent.library(home, false).length());
    }

    @Test public void matchTimesFollowTheZoneAndStatusesTheirLabels() {
        // now is in milliseconds and falls at noon UTC; lateUtc is in seconds, 21:30 UTC the same
        // day. Dubai is four hours ahead, so it becomes 01:30 the next day.
        long now = 1785585600000L, lateUtc = 1785619800L;
        assertEquals("Today · 21:30", MatchPresentation.when(lateUtc, now, null, false, null));
        assertEquals("Tomorrow · 01:30", MatchPresentation.when(lateUtc, now, "Asia/Dubai", false, null));
        assertEquals("Date to be confirmed", MatchPresentation.when(lateUtc, now, null, false, "TBD"));
        String arabic = MatchPresentation.when(1785924000L, now, "UTC", true, null);
        // In Arabic the day must be the Latin digit 5, with no Arabic-Indic digits anywhere before
        // the time.
        assertTrue(arabic, arabic.matches("[^\\u0660-\\u0669\\u06F0-\\u06F9]*5[^\\u0660-\\u0669\\u06F0-\\u06F9]* · 10:00"));
        // HT counts as live and PEN as finished. Not started, or a null status, gives an empty
        // label.
        assertEquals("Live", MatchPresentation.status("HT", false));
        assertEquals("Finished", MatchPresentation.status("PEN", false));
        assertEquals("", MatchPresentation.status("NS", false));
        assertEquals("", MatchPresentation.status(null, true));
    }

    @Test public void designLanguageAndProfileIdsNormalize() {
        assertEquals("cinema-dark", TvDesignPreferences.normalize("match-focus"));
        assertEquals("warm-gallery", TvDesignPreferences.normalize("gallery-wall"));
        assertEquals("cinema-dark", TvDesignPreferences.get(context, "tv", "black"));
        // The later set with a null id does not change what a null id reads back.
        TvDesignPreferences.set(context, " ", "warm-gallery");
        TvDesignPreferences.set(context, null, "neon");
        assertEquals("warm-gallery", TvDesignPreferences.get(context, null, "cinema-dark"));
        assertEquals("material-light", TvDesignPreferences.get(context, "tv", null));
        // Language codes are trimmed, lowercased and cut to the language part; null and
        // unsupported languages fall back to Arabic.
        assertEquals("en", AppLanguage.normalize(" EN-us "));
        assertEquals("ar", AppLanguage.normalize(null));
        assertEquals("Bonjour", AppLanguage.text("fr_CA", "مرحبا", "Hello", "Bonjour"));
        assertEquals("مرحبا", AppLanguage.text("de", "مرحبا", "Hello", "Bonjour"));
        Locale locale = Locale.getDefault();
        // Under the Turkish default locale, default-locale case changes of i differ, and the id
        // must still match. finally restores the locale for later tests.
        Locale.setDefault(new Locale("tr"));
        try { assertSame(LayoutProfile.TABLET_PORTRAIT, LayoutProfile.fromId(" TABLET-PORTRAIT ")); } finally { Locale.setDefault(locale); }
        assertNull(LayoutProfile.fromId("tv"));
    }

    @Test public void darkModeRecoloursOnlyLightSurfacesAndDarkInk() {
        // Light mode returns colours unchanged. In dark mode, two distinct light surfaces stay
        // distinct and translucent white keeps its value. Dark ink becomes light and mid grey
        // lighter, while saturated blue is left as is.
        assertEquals(Color.WHITE, NativeTheme.surface(context, Color.WHITE));
        NativeTheme.setDark(context, true);
        assertNotEquals(NativeTheme.surface(context, Color.WHITE), NativeTheme.surface(context, 0xFFF0F4F8));
        assertEquals(0xFF334359, NativeTheme.surface(context, 0xFFD0D8E0));
        assertEquals(0x80FFFFFF, NativeTheme.surface(context, 0x80FFFFFF));
        assertEquals(0xFFEDF3FB, NativeTheme.ink(context, 0xFF102A43));
        assertEquals(0xFFACBBCF, NativeTheme.ink(context, 0xFF667788));
        assertEquals(0xFF0077CC, NativeTheme.ink(context, 0xFF0077CC));
    }

    private static JSONObject j(String json) throws Exception { return new JSONObject(json); }

    private static String names(JSONArray items, String key) throws Exception {
        List<String> names = new ArrayList<>();
        // Falls back to city when the key is missing, since some clocks carry only city.
        for (int i = 0; i < items.length(); i++) names.add(items.getJSONObject(i).optString(key, items.getJSONObject(i).optString("city")));
        return names.toString();
    }

    /**
     * Sorts keys recursively so object comparisons ignore key order. Other values use their string
     * form, so 2 and 2.0 compare unequal.
     */
    private static String canon(Object value) throws Exception {
        if (!(value instanceof JSONObject)) return String.valueOf(value);
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
            String key = keys.next();
            sorted.put(key, canon(((JSONObject) value).get(key)));
        }
        return sorted.toString();
    }
}
