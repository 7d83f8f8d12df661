/*
 * Keeps TV startup settings and a record of startup attempts in device-protected shared
 * preferences, so they can be read before the user unlocks the device. It switches the app's
 * TvHomeLauncher component on or off as a home candidate, remembering the previous default home
 * when first offering it. It also builds a text diagnostics report from the stored values. Startup
 * requests run in order: beginRequest stores a pending attempt, and confirmForeground later
 * accepts only that attempt's id within 30 seconds.
 */
package com.meldatix.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/** Explicit startup settings and diagnostics for Android TV. */
final class TvStartupSettings {
    static final String EXTRA_ATTEMPT = "mk_home_startup_attempt";
    private static final String STORE = "mk_home_tv_startup";

    private TvStartupSettings() {}

    /**
     * Every read and write in this class goes through this device-protected store, which stays
     * usable before the first unlock after boot.
     */
    static SharedPreferences preferences(Context context) {
        return context.createDeviceProtectedStorageContext()
                .getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * Boot and wake resumption both default to on when never set.
     */
    static boolean bootEnabled(Context context) {
        return preferences(context).getBoolean("boot", true);
    }

    static boolean wakeEnabled(Context context) {
        return preferences(context).getBoolean("wake", true);
    }

    static ComponentName homeComponent(Context context) {
        return new ComponentName(context.getPackageName(),
                context.getPackageName() + ".TvHomeLauncher");
    }

    /**
     * Only the explicit ENABLED state counts, so a component still in its default state reports as
     * not offered.
     */
    static boolean homeOffered(Context context) {
        return context.getPackageManager().getComponentEnabledSetting(homeComponent(context))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * True only when the activity resolved for the home intent belongs to this package.
     */
    static boolean isDefaultHome(Context context) {
        ResolveInfo home = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
        return home != null && home.activityInfo != null
                && context.getPackageName().equals(home.activityInfo.packageName);
    }

    /**
     * Does nothing on non-TV devices, including the enable or disable step below.
     */
    static void offerHome(Context context, boolean enabled) {
        if (!DeviceProfileResolver.isTelevision(context)) return;
        // The previous home is captured only when going from not offered to offered, and before
        // enabling, so the resolved default is still the other launcher; a resolution in this
        // package or in the android package is not stored.
        if (enabled && !homeOffered(context)) {
            ResolveInfo current = context.getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (current != null && current.activityInfo != null
                    && !context.getPackageName().equals(current.activityInfo.packageName)
                    && !"android".equals(current.activityInfo.packageName)) {
                ComponentName previous = new ComponentName(
                        current.activityInfo.packageName, current.activityInfo.name);
                preferences(context).edit()
                        .putString("previous_home", previous.flattenToString())
                        .apply();
            }
        }
        // DONT_KILL_APP keeps this app's process alive across the component state change.
        context.getPackageManager().setComponentEnabledSetting(homeComponent(context),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /** Home that was the default before this app was offered, if recorded. */
    static Intent previousHome(Context context) {
        // When nothing has been stored, unflattening fails and null is returned, so callers must
        // handle a missing previous home.
        ComponentName component = ComponentName.unflattenFromString(
                preferences(context).getString("previous_home", ""));
        if (component == null) return null;
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setComponent(component);
    }

    static boolean overlayAllowed(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Overwrites a single last-event slot, so only the most recent event and result are kept,
     * stamped with wall-clock time.
     */
    static void record(Context context, String event, String result) {
        preferences(context).edit()
                .putString("last_event", event)
                .putString("last_result", result)
                .putLong("last_request_at", System.currentTimeMillis())
                .apply();
        Log.i("MKHomeStartup", event + ": " + result);
    }

    /** A new attempt id keeps an older attempt from being confirmed later. */
    static String beginRequest(Context context, String event) {
        // The id is the millisecond clock as a decimal string. pending_at reads the clock again,
        // and the 30-second window in confirmForeground is measured from that value.
        String attempt = Long.toString(System.currentTimeMillis());
        preferences(context).edit()
                .putString("pending_id", attempt)
                .putString("pending_event", event)
                .putLong("pending_at", System.currentTimeMillis())
                .apply();
        return attempt;
    }

    static long bootDelayMs(Context context) {
        int seconds = preferences(context).getInt("boot_delay_seconds", 5);
        // Clamps the stored seconds into 0..8 before converting to milliseconds; for example 12
        // gives 8000, -3 gives 0, and the default 5 gives 5000.
        return Math.max(0, Math.min(seconds, 8)) * 1_000L;
    }

    static void confirmForeground(Context context, String attempt) {
        SharedPreferences preferences = preferences(context);
        // Ignores a null id, an id replaced by a later beginRequest, and any id whose pending
        // entry an earlier confirmation already removed.
        if (attempt == null || !attempt.equals(preferences.getString("pending_id", ""))) return;
        // A late attempt stays pending but is never confirmed; for example pending_at 1000 and now
        // 32000 gives 31000, which exceeds 30000, so it returns.
        if (System.currentTimeMillis()
            - preferences.getLong("pending_at", 0L) > 30_000L) return;
        // Removing pending_id makes a second confirmation of the same attempt do nothing.
        preferences.edit()
                .putString("confirmed_event", preferences.getString("pending_event", ""))
                .putLong("confirmed_at", System.currentTimeMillis())
                .remove("pending_id")
                .apply();
        Log.i("MKHomeStartup", "display_foreground_confirmed");
    }

    /**
     * Timestamps print as raw epoch milliseconds, and a 0 or "none" means that value was never
     * written.
     */
    static String diagnostics(Context context) {
        SharedPreferences preferences = preferences(context);
        StringBuilder builder = new StringBuilder("MK Home TV startup diagnostics\n");
        builder.append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n")
                .append("Android ").append(Build.VERSION.RELEASE).append(" / API ")
                .append(Build.VERSION.SDK_INT).append("\n")
                .append("App 0.6.1").append("\n")
                .append("Restart enabled: ").append(bootEnabled(context)).append("\n")
                .append("Wake enabled: ").append(wakeEnabled(context)).append("\n")
                .append("Boot delay ms: ").append(bootDelayMs(context)).append("\n")
                .append("Overlay granted: ").append(overlayAllowed(context)).append("\n")
                .append("Home offered: ").append(homeOffered(context)).append("\n")
                .append("Default Home: ").append(isDefaultHome(context)).append("\n")
                .append("Last event: ").append(preferences.getString("last_event", "none"))
                .append(" / ").append(preferences.getString("last_result", "none"))
                .append(" @ ").append(preferences.getLong("last_request_at", 0))
                .append("\nForeground confirmed: ")
                .append(preferences.getString("confirmed_event", "none"))
                .append(" @ ").append(preferences.getLong("confirmed_at", 0));
        return builder.toString();
    }

    /**
     * Stamps the display-open time only on TV devices.
     */
    static void displayOpened(Context context) {
        if (DeviceProfileResolver.isTelevision(context)) {
            preferences(context).edit()
                    .putLong("last_display_at", System.currentTimeMillis())
                    .apply();
        }
    }
}
