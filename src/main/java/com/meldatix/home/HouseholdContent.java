/*
 * Builds a household's list of favorite teams or extra clocks from a JSON config. It prefers an
 * explicit list under state.settings, and otherwise gathers entries from the config of every
 * screen. Both paths end in unique, which drops invalid entries and duplicates, keying teams by id
 * and clocks by clockKey.
 */
package com.meldatix.home;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HouseholdContent {
  static JSONArray library(JSONObject config, boolean teams) {
    final JSONObject state = config == null ? null : config.optJSONObject("state");
    final JSONObject settings = state == null ? null : state.optJSONObject("settings");
    final String key = teams ? "favoriteTeams" : "extraClocks";
    // The key only needs to be present to win, so an empty settings array returns an empty list
    // instead of the screen-derived one. A non-array value becomes null, and unique turns that
    // into an empty list.
    if (settings != null && settings.has(key)) return unique(settings.optJSONArray(key), teams);
    return configured(config, teams);
  }

  /**
   * Concatenates entries in screen order, taking teams from config.sports.teams and clocks from
   * config.extra_clocks. Any missing level (screens, screen, config or sports) is skipped rather
   * than failing.
   */
  static JSONArray configured(JSONObject config, boolean teams) {
    final JSONArray result = new JSONArray();
    final JSONArray screens = config == null ? null : config.optJSONArray("screens");
    for (int index = 0; screens != null && index < screens.length(); index += 1) {
      final JSONObject screen = screens.optJSONObject(index);
      final JSONObject screenConfig = screen == null ? null : screen.optJSONObject("config");
      final JSONObject sports = screenConfig == null ? null : screenConfig.optJSONObject("sports");
      final JSONArray values = teams
          ? sports == null ? null : sports.optJSONArray("teams")
          : screenConfig == null ? null : screenConfig.optJSONArray("extra_clocks");
      for (int item = 0; values != null && item < values.length(); item += 1) result.put(values.opt(item));
    }
    return unique(result, teams);
  }

  /**
   * The first valid occurrence of a key is kept. Because of the short-circuit &&, an invalid entry
   * never adds its key to seen, so it cannot block a later valid duplicate.
   */
  static JSONArray unique(JSONArray values, boolean teams) {
    final JSONArray result = new JSONArray();
    final Set<String> seen = new HashSet<>();
    for (int index = 0; values != null && index < values.length(); index += 1) {
      final JSONObject item = values.optJSONObject(index);
      if (item == null) continue;
      // A team needs an id above zero and a non-blank name. A clock needs a non-blank timezone and
      // a non-blank city, falling back to display_name.
      final boolean valid = teams
          ? item.optLong("id") > 0 && !item.optString("name", "").trim().isEmpty()
          : !item.optString("timezone", "").trim().isEmpty()
              && !item.optString("city", item.optString("display_name", "")).trim().isEmpty();
      final String key = teams ? "team:" + item.optLong("id") : clockKey(item);
      if (valid && seen.add(key)) result.put(item);
    }
    return result;
  }

  /**
   * For example, timezone "Europe/Paris" with latitude 48.8566 and longitude 2.3522 gives
   * "Europe/Paris|48.857:2.352".
   */
  static String clockKey(JSONObject clock) {
    final JSONObject names = clock.optJSONObject("names");
    final JSONObject locale = names == null ? null : names.optJSONObject("en");
    final String city = locale == null
        ? clock.optString("city", clock.optString("display_name", ""))
        : locale.optString("city", clock.optString("city", ""));
    // Locale.ROOT keeps a dot as the decimal separator. Without both coordinates, the lowercased
    // city is used, with the English name taking precedence.
    final String coordinates = clock.has("latitude") && clock.has("longitude")
        && !clock.isNull("latitude") && !clock.isNull("longitude")
        ? String.format(Locale.ROOT, "%.3f:%.3f", clock.optDouble("latitude"), clock.optDouble("longitude"))
        : city;
    return clock.optString("timezone", "").trim() + "|" + coordinates.trim().toLowerCase(Locale.ROOT);
  }
}
