/*
 * Stores one design id per screen name in private shared preferences, and maps any id onto one of
 * three approved ids. get reads the screen's stored id, or the caller's fallback when none is
 * stored, and passes either through normalize. set writes only approved ids, so stored values
 * already sit in the approved set.
 */
package com.meldatix.home;

import android.content.Context;

/**
 * Per-screen visual-design selection. Legacy design ids are mapped onto
 * one of the approved variants.
 */
final class TvDesignPreferences {
    private static final String PREFS = "meldatix_home_tv_designs_v1";
    static final String[] IDS = {"material-light", "cinema-dark", "warm-gallery"};

    private TvDesignPreferences() {}

    static boolean approved(String id) {
        if (id == null) return false;
        for (String known : IDS) {
            if (known.equals(id)) return true;
        }
        return false;
    }

    /**
     * Known older ids map by group, and anything else, including null, falls through to
     * material-light; for example "mosque-night" becomes cinema-dark, "today-home" becomes
     * warm-gallery and "unknown" becomes material-light.
     */
    static String normalize(String id) {
        if (approved(id)) return id;
        if ("cinema".equals(id) || "match-focus".equals(id) || "black".equals(id)
                || "mosque-night".equals(id)) return "cinema-dark";
        if ("gallery".equals(id) || "gallery-wall".equals(id)
                || "family-first".equals(id) || "ambient-home".equals(id)
                || "today-home".equals(id)) return "warm-gallery";
        return "material-light";
    }

    static String get(Context context, String screen, String fallback) {
        String key = key(screen);
        String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(key, null);
        return value == null ? normalize(fallback) : normalize(value);
    }

    static void set(Context context, String screen, String design) {
        if (!approved(design)) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(key(screen), design)
                .apply();
    }

    /**
     * Any id other than the dark and warm ones, including null, gets the MK Light label.
     */
    static String label(String design, String language) {
        if ("cinema-dark".equals(design)) return "MK Dark";
        if ("warm-gallery".equals(design)) return "MK Warm";
        return "MK Light";
    }

    /**
     * A null or blank screen name maps to the key screen:current, so such callers share one stored
     * design; names are trimmed, so " tv " and "tv" share a key.
     */
    private static String key(String screen) {
        String value = screen == null ? "" : screen.trim();
        return "screen:" + (value.isEmpty() ? "current" : value);
    }
}
