/*
 * Runs the TV app picker against packages registered in Robolectric's package manager. It checks
 * the listing, launching an app, saving favourites in tap order, and what happens when a
 * favourite's package disappears. It then opens the picker in launch-only mode, which shows only
 * favourites, and a paired display, which must show the favourite as a tile within 15 seconds.
 */
package com.meldatix.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import com.meldatix.home.stubs.StartRunner;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvAppsTest {
    @Rule public final StandIns standIns = new StandIns();
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());

    /**
     * Registers an enabled, exported activity with a MAIN/LAUNCHER filter so launcher queries
     * return it under the given label.
     */
    private void install(String pkg, String label) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg; info.enabled = true;
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg; main.name = pkg + ".Main"; main.nonLocalizedLabel = label;
        main.exported = true; main.enabled = true; main.applicationInfo = info;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg; packageInfo.applicationInfo = info;
        pm.installPackage(packageInfo);
        pm.addOrUpdateActivity(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(new ComponentName(pkg, main.name), filter);
    }

    private static View tag(Activity activity, String tag) { return activity.getWindow().getDecorView().findViewWithTag(tag); }

    /**
     * setup drives the activity through create, start and resume. Language and mode travel as
     * intent extras.
     */
    private static Activity apps(boolean launchOnly) {
        return Robolectric.buildActivity(NativeTvAppsActivity.class,
                new Intent().putExtra("language", "en").putExtra("launch_only", launchOnly)).setup().get();
    }

    @Test public void listsLaunchesAndKeepsFavouritesForTheDashboard() throws Exception {
        install("com.example.tube", "Tube");
        install("com.example.radio", "Radio");
        Activity screen = apps(false);
        // Radio is listed before Tube though installed second, each followed by its favourite
        // toggle.
        assertEquals("Apps\nBack to display\nRadio\nAdd to favourites\nTube\nAdd to favourites", StartRunner.visibleText(screen));
        tag(screen, "app:com.example.tube").performClick();
        assertEquals("com.example.tube", shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());

        tag(screen, "favorite:com.example.radio").performClick();
        tag(screen, "favorite:com.example.tube").performClick();
        // Favourites keep the order they were tapped in.
        assertEquals(List.of("com.example.radio", "com.example.tube"), TvAppCatalog.saved(app));
        assertTrue(StartRunner.visibleText(screen).contains("★ Tube\nRemove from favourites"));

        // The package vanishes after the list was built. Tapping its row shows a toast, starts
        // nothing, removes the row and drops it from favourites.
        pm.clearIntentFilterForActivity(new ComponentName("com.example.radio", "com.example.radio.Main"));
        pm.removePackage("com.example.radio");
        tag(screen, "app:com.example.radio").performClick();
        assertEquals("App is unavailable", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(tag(screen, "app:com.example.radio"));
        assertEquals(List.of("com.example.tube"), TvAppCatalog.saved(app));

        Activity launchOnly = apps(true);
        // Launch-only mode shows favourites marked with a star and offers no toggles.
        assertEquals("Apps\nBack to display\n★ Tube", StartRunner.visibleText(launchOnly));

        HomeApiClient api = new HomeApiClient();
        // Pairs a screen with a phone member and stores the screen token, so the display activity
        // starts already paired.
        HomeApiClient.Registration screenToken = api.registerScreen();
        api.pairScreen("phone", api.bootstrap("phone", null).memberToken, screenToken.pairingCode);
        new SecureTokenStore(app).save(screenToken.token);
        ActivityController<NativeDisplayActivity> display = Robolectric.buildActivity(NativeDisplayActivity.class).setup();
        // The display fills in asynchronously, so this polls up to 15 seconds for the favourite's
        // tile.
        assertTrue(StartRunner.waitFor(() -> tag(display.get(), "app:com.example.tube") != null, 15_000));
        display.pause().stop().destroy();
    }
}
