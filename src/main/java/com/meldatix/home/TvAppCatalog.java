/*
 * Lists the launchable apps on the device, keeps the user's favorite package ids as a JSON array
 * in private shared preferences, and starts an app by package name. discover finds the apps.
 * favorites passes the stored ids and the discovered ids to FavoriteApps.available, and writes
 * back the result whenever it differs from what was stored.
 */
package com.meldatix.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

final class TvAppCatalog {
    private static final String PREFS = "mk_tv_app_shortcuts";

    /**
     * One entry per package: id is the package name, and name is the loaded label, or the package
     * name when the label is null.
     */
    static final class App {
        final String id;
        final String name;
        final Drawable icon;

        App(String id, String name, Drawable icon) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }
    }

    static List<App> discover(Context context) {
        PackageManager pm = context.getPackageManager();
        Map<String, App> apps = new LinkedHashMap<>();
        // Leanback is queried first, so for a package with both kinds of entry the leanback
        // activity's label and icon are the ones kept, because later duplicates fail the
        // containsKey check.
        String[] categories = new String[]{
                Intent.CATEGORY_LEANBACK_LAUNCHER,
                Intent.CATEGORY_LAUNCHER
        };
        for (String category : categories) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
            for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
                // Entries that are not exported, or are disabled at the activity or application
                // level, are skipped.
                if (info.activityInfo == null
                        || !info.activityInfo.exported
                        || !info.activityInfo.enabled
                        || !info.activityInfo.applicationInfo.enabled) {
                    continue;
                }
                String id = info.activityInfo.packageName;
                // This app's own package never appears in the list.
                if (id.equals(context.getPackageName()) || apps.containsKey(id)) continue;
                try {
                    CharSequence rawLabel = info.loadLabel(pm);
                    Drawable icon;
                    // A failure loading only the icon falls back to the system default activity
                    // icon, while any other runtime failure drops the whole entry.
                    try {
                        icon = info.loadIcon(pm);
                    } catch (RuntimeException ignored) {
                        icon = pm.getDefaultActivityIcon();
                    }
                    apps.put(id, new App(id, rawLabel == null ? id : rawLabel.toString(), icon));
                } catch (RuntimeException ignored) {
                }
            }
        }
        List<App> result = new ArrayList<>(apps.values());
        Collator collator = Collator.getInstance();
        // The locale-aware Collator decides the final order, so the LinkedHashMap's insertion
        // order only matters for deduplication.
        result.sort((a, b) -> collator.compare(a.name, b.name));
        return result;
    }

    /**
     * Empty and repeated ids are dropped and first-seen order is kept; a stored value that is not
     * a valid JSON array yields an empty list.
     */
    static List<String> saved(Context context) {
        List<String> result = new ArrayList<>();
        try {
            JSONArray items = new JSONArray(context
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("favorites", "[]"));
            for (int i = 0; i < items.length(); i++) {
                String id = items.optString(i, "");
                if (!id.isEmpty() && !result.contains(id)) result.add(id);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    static List<String> favorites(Context context, List<App> apps) {
        List<String> available = new ArrayList<>();
        for (App app : apps) {
            available.add(app.id);
        }
        List<String> saved = saved(context);
        List<String> current = FavoriteApps.available(saved, available);
        // Writing only on a difference avoids a preferences write on every call.
        if (!saved.equals(current)) save(context, current);
        return current;
    }

    static void save(Context context, List<String> favorites) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("favorites", new JSONArray(favorites).toString())
                .apply();
    }

    /**
     * Returns false when the package has neither a leanback nor a regular launch intent, or when
     * starting the activity throws a runtime exception.
     */
    static boolean launch(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLeanbackLaunchIntentForPackage(packageName);
            if (intent == null) intent = pm.getLaunchIntentForPackage(packageName);
            if (intent == null) return false;
            context.startActivity(intent);
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }
}
