/*
 * Turns match status codes and kickoff timestamps into display text, either English or a
 * right-to-left form. status groups codes through live and ended before checking specific codes.
 * when builds a day label and a 24-hour time in the requested zone.
 */
package com.meldatix.home;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class MatchPresentation {
  private MatchPresentation() {}

  static boolean ended(String status) {
    return "FT".equals(status) || "AET".equals(status) || "PEN".equals(status);
  }

  static boolean live(String status) {
    return "1H".equals(status) || "HT".equals(status) || "2H".equals(status)
        || "ET".equals(status) || "BT".equals(status) || "P".equals(status)
        || "LIVE".equals(status);
  }

  /**
   * Live codes are checked first. Any unrecognized or null code returns an empty string.
   */
  static String status(String status, boolean rtl) {
    if (live(status)) return rtl ? "مباشر" : "Live";
    if (ended(status)) return rtl ? "انتهت" : "Finished";
    if ("PST".equals(status)) return rtl ? "مؤجلة" : "Postponed";
    if ("CANC".equals(status)) return rtl ? "ملغاة" : "Cancelled";
    if ("ABD".equals(status)) return rtl ? "أُوقفت" : "Abandoned";
    if ("SUSP".equals(status) || "INT".equals(status)) return rtl ? "متوقفة" : "Interrupted";
    if ("AWD".equals(status) || "WO".equals(status)) return rtl ? "حُسمت إدارياً" : "Awarded";
    return "";
  }

  /**
   * The timestamp is in seconds, while now is in milliseconds. A null zone id falls back to UTC.
   * Days are compared as yyyy-MM-dd strings in that zone, so a kickoff at 00:30 local time the
   * next day reads "Tomorrow" even if it is under an hour away.
   */
  static String when(long timestamp, long now, String timeZoneId, boolean rtl, String status) {
    if (timestamp <= 0 || "TBD".equals(status)) {
      return rtl ? "الموعد غير مؤكد" : "Date to be confirmed";
    }
    final TimeZone zone = TimeZone.getTimeZone(timeZoneId == null ? "UTC" : timeZoneId);
    final Calendar today = Calendar.getInstance(zone);
    today.setTimeInMillis(now);
    // The clone lets tomorrow advance without moving today, and adding to DATE rolls correctly
    // across month ends.
    final Calendar tomorrow = (Calendar) today.clone();
    tomorrow.add(Calendar.DATE, 1);
    final SimpleDateFormat dayKey = new SimpleDateFormat(
        "yyyy-MM-dd", Locale.US);
    dayKey.setTimeZone(zone);
    final Date date = new Date(timestamp * 1000L);
    final String label;
    if (dayKey.format(date).equals(dayKey.format(today.getTime()))) {
      label = rtl ? "اليوم" : "Today";
    } else if (dayKey.format(date).equals(dayKey.format(tomorrow.getTime()))) {
      label = rtl ? "غداً" : "Tomorrow";
    } else {
      final SimpleDateFormat day = new SimpleDateFormat(
          "EEE, d MMM", rtl ? new Locale("ar") : Locale.UK);
      day.setTimeZone(zone);
      label = westernDigits(day.format(date));
    }
    // Locale.US keeps the time digits ASCII in both modes.
    final SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
    time.setTimeZone(zone);
    return label + " · " + time.format(date);
  }

  /**
   * Character.digit maps any Unicode decimal digit to its value, so an Arabic-Indic three becomes
   * '3'. Non-digits are copied unchanged.
   */
  static String westernDigits(String value) {
    final StringBuilder output = new StringBuilder();
    for (char character : value.toCharArray()) {
      final int digit = Character.digit(character, 10);
      output.append(digit >= 0 ? (char) ('0' + digit) : character);
    }
    return output.toString();
  }
}
