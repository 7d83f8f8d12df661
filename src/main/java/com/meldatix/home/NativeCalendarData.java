package com.meldatix.home;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calendar events live in state.events. Upcoming means not deleted and dated today or later, in
 * date then time order with all-day events first within a day; saving replaces the event with the
 * same id (a deletion is the event with deleted true) in a copy of the state.
 */
final class NativeCalendarData {
  /** Same order as the editor's category labels. */
  static final String[] CATEGORIES = {"family", "school", "appointment", "other"};

  static boolean validDate(String text) {
    if (text == null || !text.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
    final int year = Integer.parseInt(text.substring(0, 4));
    final int month = Integer.parseInt(text.substring(5, 7));
    final int day = Integer.parseInt(text.substring(8));
    final boolean leap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    final int days = month == 2 ? leap ? 29 : 28 : month == 4 || month == 6 || month == 9 || month == 11 ? 30 : 31;
    return month >= 1 && month <= 12 && day >= 1 && day <= days;
  }

  static List<JSONObject> upcoming(JSONObject state, String today) {
    final List<JSONObject> result = new ArrayList<>();
    final JSONArray events = state == null ? null : state.optJSONArray("events");
    for (int index = 0; events != null && index < events.length(); index += 1) {
      final JSONObject event = events.optJSONObject(index);
      // Zero-padded yyyy-MM-dd strings compare as text in date order.
      if (event != null && !event.optBoolean("deleted", false) && event.optString("date", "").compareTo(today) >= 0) result.add(event);
    }
    // The sort is stable, so events with the same key keep their stored order.
    result.sort((a, b) -> sortKey(a).compareTo(sortKey(b)));
    return result;
  }

  /** "0" sorts all-day events before any timed one on the same date. */
  private static String sortKey(JSONObject event) {
    final String time = event.optString("time", "");
    return event.optString("date", "") + (event.optBoolean("allDay", false) || time.isEmpty() ? " 0" : " 1" + time);
  }

  static JSONObject withEvent(JSONObject state, JSONObject event) throws Exception {
    final JSONObject result = state == null ? new JSONObject() : new JSONObject(state.toString());
    final JSONArray events = result.optJSONArray("events");
    final JSONArray next = new JSONArray();
    final String id = event.optString("id", "");
    boolean replaced = false;
    for (int index = 0; events != null && index < events.length(); index += 1) {
      final JSONObject item = events.optJSONObject(index);
      // The event takes the place of the first entry with its id; later duplicates are dropped.
      if (item != null && id.equals(item.optString("id", ""))) {
        if (!replaced) next.put(new JSONObject(event.toString()));
        replaced = true;
      } else next.put(events.opt(index));
    }
    if (!replaced) next.put(new JSONObject(event.toString()));
    return result.put("events", next);
  }
}
