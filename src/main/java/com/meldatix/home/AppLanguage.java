package com.meldatix.home;

import java.util.Locale;

/** The three app languages. Anything that is not English or French reads as Arabic. */
final class AppLanguage {
    private AppLanguage() {}

    static String normalize(String value) {
        String language = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).split("[-_]")[0];
        return "en".equals(language) || "fr".equals(language) ? language : "ar";
    }

    static String text(String language, String arabic, String english, String french) {
        String value = normalize(language);
        return "en".equals(value) ? english : "fr".equals(value) ? french : arabic;
    }

    static String device() {
        return normalize(Locale.getDefault().getLanguage());
    }
}
