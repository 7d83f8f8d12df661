/*
 * Robolectric test of NativeAboutActivity: the phone page starts with Arabic text, switches to
 * English and then French through the language picker, and opens a dialog for the official site
 * link. On a television it shows only the app name, version and Back.
 */
package com.meldatix.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldatix.home.stubs.StartRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Rule public final StandIns standIns = new StandIns();

    private static void click(View view, String text) {
        // Clicks every TextView in the tree whose text matches exactly, not just the first, and
        // idles the main looper after each view visited so click effects run before the next step.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) view.performClick();
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) click(((ViewGroup) view).getChildAt(i), text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void language(Activity about, String code, int item) {
        click(about.getWindow().getDecorView(), code);
        // Picks the item by position in the latest dialog, which the click above is expected to
        // have opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void phoneShowsTheFullPageInThePickedLanguageAndTvOnlyTheIdentity() {
        Activity about = Robolectric.buildActivity(NativeAboutActivity.class).setup().get();
        assertTrue(StartRunner.visibleText(about).contains("حول التطبيق"));
        language(about, "AR", 1);
        String shown = StartRunner.visibleText(about);
        assertTrue(shown, shown.contains("About app") && shown.contains("Privacy policy") && shown.contains("MK Home · 0.6.1 (61)"));
        language(about, "EN", 2);
        assertTrue(StartRunner.visibleText(about).contains("À propos"));

        // With activity checking on, Robolectric throws when startActivity finds no matching
        // activity, so the link is expected to show a dialog instead.
        shadowOf(about.getApplication()).checkActivities(true);
        click(about.getWindow().getDecorView(), "Site officiel");
        AlertDialog qr = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ouvrir sur votre téléphone", shadowOf(qr).getTitle().toString());
        assertTrue(qr.isShowing());

        // The qualifier applies to activities built afterwards; the language extra makes the TV
        // screen English.
        RuntimeEnvironment.setQualifiers("+television");
        Activity tv = Robolectric.buildActivity(NativeAboutActivity.class, new Intent().putExtra("language", "en")).setup().get();
        assertEquals("MK Home\nVersion 0.6.1 (61)\nBack", StartRunner.visibleText(tv));
    }
}
