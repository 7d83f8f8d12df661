/*
 * Stand-in for the host's part of the start. On a device the launcher opens LauncherActivity; here
 * Robolectric is the host, and it needs a JUnit runner to open an activity. This runner sets up what
 * a device would have (the AndroidKeyStore stand-in, and the setting that points the app at the MK
 * Home server stand-in on this machine), opens LauncherActivity once as a phone and once as a TV,
 * follows it to the screen it routes to, and prints what that first screen shows. Tests use its
 * helpers to wait for screens and read them.
 */
package com.meldatix.home.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldatix.home.LauncherActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    private HomeServerStandIn server;

    @Before public void setUp() throws Exception {
        KeyStoreStandIn.install();
        server = HomeServerStandIn.start(0);
        System.setProperty("mkhome.api", server.baseUrl());
    }

    @After public void tearDown() { server.stop(); }

    @Test public void phone() throws Exception {
        show("Phone", "Household|المنزل");
    }

    @Test @Config(qualifiers = "television") public void tv() throws Exception {
        show("TV", "\\d{3}  \\d{3}");
    }

    private void show(String device, String ready) throws Exception {
        Activity screen = follow(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        waitFor(() -> visibleText(screen).matches("(?s).*(" + ready + ").*"), 20_000);
        System.out.println("=== " + device + ": " + screen.getClass().getSimpleName() + "\n"
            + visibleText(screen) + "\n");
    }

    /** Opens the activity that the given one started, as the system would. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) next = shadowOf(from.getApplication()).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Runs the main looper, with its clock, until the condition holds or the time runs out. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(40);
        }
        return false;
    }

    /** The texts of the screen's shown views, one a line, in view order. */
    public static String visibleText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), text);
        }
    }
}
