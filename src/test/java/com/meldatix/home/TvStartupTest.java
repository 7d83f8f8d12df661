/*
 * Covers how the TV starts itself. The launcher routes phones to management and TVs to the
 * display, passing on any attempt id. The boot receiver records its event and result in the
 * startup preferences and asks for the launcher only on an unlocked TV with boot start enabled.
 * The settings screen toggles options, shares diagnostics and switches the Home component. The
 * stored delay is clamped, and only the latest attempt may confirm, once, within 30 seconds.
 */
package com.meldatix.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.UserManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldatix.home.stubs.StartRunner;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TvStartupTest {
    @Rule public final StandIns standIns = new StandIns();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = TvStartupSettings.preferences(app);

    /**
     * idleFor advances the looper clock, running work posted with delays up to that length.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Returns the next activity start the application recorded after the wait, or null.
     */
    private Intent boot(String action, long waitMs) {
        app.sendBroadcast(new Intent(action));
        idle(waitMs);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Reads as event/result, for example boot/request_launch.
     */
    private String last() { return prefs.getString("last_event", null) + "/" + prefs.getString("last_result", null); }

    @Test public void launcherRoutesPhoneToManagementAndTvToDisplayWithTheAttempt() {
        Activity phone = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(phone).getNextStartedActivity();
        assertEquals(NativeManagementActivity.class.getName(), next.getComponent().getClassName());
        // On a phone no attempt extra is added, and the launcher finishes after routing.
        assertFalse(next.hasExtra(TvStartupSettings.EXTRA_ATTEMPT));
        assertTrue(phone.isFinishing());
        // The same run switches to TV qualifiers for the second launch.
        RuntimeEnvironment.setQualifiers("+television");
        Activity tv = Robolectric.buildActivity(LauncherActivity.class,
                new Intent().putExtra(TvStartupSettings.EXTRA_ATTEMPT, "42")).setup().get();
        next = shadowOf(tv).getNextStartedActivity();
        assertEquals(NativeDisplayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("42", next.getStringExtra(TvStartupSettings.EXTRA_ATTEMPT));
    }

    @Test @Config(qualifiers = "television") public void bootReceiverAsksForTheDisplayOnlyWhenEnabledAndUnlocked() {
        // After 4.9 seconds the result is recorded but nothing has started. 100 ms later, at 5
        // seconds, the launch arrives, matching the 5-second delay the startup screen shows by
        // default.
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED, 4_900));
        assertEquals("boot/request_launch", last());
        idle(100);
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(prefs.getString("pending_id", null), launch.getStringExtra(TvStartupSettings.EXTRA_ATTEMPT));

        // On a locked user, a locked boot waits for unlock and starts nothing even after 10
        // seconds.
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        assertNull(boot(Intent.ACTION_LOCKED_BOOT_COMPLETED, 10_000));
        assertEquals("locked_boot/waiting_for_unlock", last());

        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(true);
        // With the boot preference false, nothing starts.
        prefs.edit().putBoolean("boot", false).apply();
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED, 10_000));
        assertEquals("boot/disabled", last());
    }

    /**
     * Without television qualifiers the result is not_tv even though boot is disabled, so the TV
     * check decides first.
     */
    @Test public void bootReceiverOnAPhoneIsNotTvEvenWhenDisabled() {
        prefs.edit().putBoolean("boot", false).apply();
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED, 10_000));
        assertEquals("boot/not_tv", last());
    }

    private static TextView row(Activity activity, String prefix) { return find(activity.getWindow().getDecorView(), prefix); }

    /**
     * Depth-first prefix match that, unlike the phone helpers, also walks hidden views.
     */
    private static TextView find(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * idle(0) runs what the click posted without advancing time.
     */
    private static void click(Activity activity, String prefix) { row(activity, prefix).performClick(); idle(0); }

    /**
     * Clicks a list item of the most recent dialog by index.
     */
    private static void pick(int item) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item); idle(0); }

    @Test @Config(qualifiers = "television") public void startupScreenChangesSettingsSharesDiagnosticsAndOffersHome() {
        Activity screen = Robolectric.buildActivity(NativeTvStartupActivity.class).setup().get();
        // Each tap flips its row. In the delay list, item 2 is 8 seconds, as the assertions show.
        click(screen, "After TV restart: On");
        click(screen, "Resume after standby: On");
        click(screen, "Startup delay: 5 sec");
        pick(2);
        String shown = StartRunner.visibleText(screen);
        assertTrue(shown, shown.contains("After TV restart: Off\nResume after standby: Off\nStartup delay: 8 sec"));
        assertFalse(TvStartupSettings.bootEnabled(app) || TvStartupSettings.wakeEnabled(app));
        assertEquals(8_000, TvStartupSettings.bootDelayMs(app));

        // Diagnostics go out through a chooser wrapping ACTION_SEND, whose text carries the
        // current settings.
        click(screen, "Share startup diagnostics");
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("MK Home TV startup diagnostics") && text.contains("Restart enabled: false")
                && text.contains("Boot delay ms: 8000"));

        PackageManager pm = app.getPackageManager();
        // Picking item 0 and confirming enables the Home component.
        click(screen, "Use MK Home as Home app");
        pick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(TvStartupSettings.homeComponent(app)));
        // Item 1 disables it, and the screen still offers the Home option afterwards.
        click(screen, "Set up or disable Home mode");
        pick(1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(TvStartupSettings.homeComponent(app)));
        assertNotNull(row(screen, "Use MK Home as Home app"));
    }

    @Test @Config(qualifiers = "television") public void bootDelayClampsAndOnlyTheLatestAttemptConfirmsOnceWithin30s() {
        // Stored seconds are clamped to 0 to 8: 12 gives 8000 ms and -3 gives 0.
        prefs.edit().putInt("boot_delay_seconds", 12).apply();
        assertEquals(8_000, TvStartupSettings.bootDelayMs(app));
        prefs.edit().putInt("boot_delay_seconds", -3).apply();
        assertEquals(0, TvStartupSettings.bootDelayMs(app));

        String older = TvStartupSettings.beginRequest(app, "boot"), latest;
        // Repeats until the new id differs from the older one, so the two attempts can be told
        // apart.
        do latest = TvStartupSettings.beginRequest(app, "wake"); while (latest.equals(older));
        // An id that is no longer the pending one confirms nothing.
        TvStartupSettings.confirmForeground(app, older);
        assertNull(prefs.getString("confirmed_event", null));
        // 29 seconds after the request, the latest id confirms and records its event.
        prefs.edit().putLong("pending_at", System.currentTimeMillis() - 29_000).apply();
        TvStartupSettings.confirmForeground(app, latest);
        assertEquals("wake", prefs.getString("confirmed_event", null));
        prefs.edit().remove("confirmed_event").apply();
        // A second confirm of the same attempt records nothing.
        TvStartupSettings.confirmForeground(app, latest);
        assertNull(prefs.getString("confirmed_event", null));
        String late = TvStartupSettings.beginRequest(app, "boot");
        // 30,001 ms after the request is past the limit, so nothing is confirmed.
        prefs.edit().putLong("pending_at", System.currentTimeMillis() - 30_001).apply();
        TvStartupSettings.confirmForeground(app, late);
        assertNull(prefs.getString("confirmed_event", null));
    }
}
