/*
 * Helper steps for phone UI tests. signIn sets English, bootstraps this device with no token and
 * saves the member token returned; session bootstraps again with that token. The lookups walk the
 * tree through visit, which skips any view that is not VISIBLE together with its subtree, and
 * stops at the first match. tap and press click and then idle the main looper, so posted work runs
 * before the test checks the result.
 */
package com.meldatix.home;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.meldatix.home.stubs.StartRunner;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps the phone tests share: signing in, finding views by their text, tapping, waiting. */
final class Phone {
    private Phone() {}

    /**
     * Each call builds a new store on the application context.
     */
    static NativeSessionStore store() { return new NativeSessionStore(RuntimeEnvironment.getApplication()); }

    /** A signed-in phone in English; returns its member token. */
    static String signIn() throws Exception {
        store().setLanguage("en");
        String token = new HomeApiClient().bootstrap(store().deviceId(), null).memberToken;
        store().saveMemberToken(token);
        return token;
    }

    static JSONObject session() throws Exception { return new HomeApiClient().bootstrap(store().deviceId(), store().loadMemberToken()).json; }

    /**
     * Fails the test if the condition is still false after 10 seconds.
     */
    static void until(BooleanSupplier condition) throws Exception { assertTrue(StartRunner.waitFor(condition, 10_000)); }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String text(View root) {
        StringBuilder out = new StringBuilder();
        // Appends each non-empty shown TextView's text and a newline in tree order. Returning
        // false keeps the walk going to the end.
        visit(root, view -> { if (view instanceof TextView && ((TextView) view).length() > 0) out.append(((TextView) view).getText()).append('\n'); return false; });
        return out.toString();
    }

    /** The first shown TextView whose text is the label or begins with the label's line. */
    static TextView find(View root, String label) {
        // A one-slot array lets the lambda set the result, and the walk stops once it is set. For
        // example, label Lounge matches Lounge and "Lounge\nTV" but not "Lounge TV".
        TextView[] found = new TextView[1];
        visit(root, view -> {
            String value = view instanceof TextView ? ((TextView) view).getText().toString() : null;
            if (value != null && (value.equals(label) || value.startsWith(label + "\n"))) found[0] = (TextView) view;
            return found[0] != null;
        });
        return found[0];
    }

    static EditText edit(View root, int index) {
        // index is zero-based over shown EditTexts in tree order, so 1 returns the second. The
        // result is null if there are fewer.
        EditText[] found = new EditText[1]; int[] seen = {0};
        visit(root, view -> { if (view instanceof EditText && seen[0]++ == index) found[0] = (EditText) view; return found[0] != null; });
        return found[0];
    }

    static void tap(View root, String label) {
        TextView view = find(root, label);
        // Using the label as the failure message names the text that was not found.
        assertNotNull(label, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private interface Visitor { boolean stop(View view); }

    /**
     * Returns true as soon as the visitor stops, which unwinds the recursion without visiting
     * later siblings.
     */
    private static boolean visit(View view, Visitor visitor) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (visitor.stop(view)) return true;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (visit(((ViewGroup) view).getChildAt(i), visitor)) return true;
        return false;
    }
}
