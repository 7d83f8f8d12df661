/*
 * Builds the TV dashboard from a small fixed model. It checks the background colour of two
 * designs, that an equal model reuses the page view, which tagged sections exist, and which
 * weather points get labels. A second test checks that an image fetched once loads again with the
 * server stopped, while an image never fetched gives null when the last argument is true.
 */
package com.meldatix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class NativeTvDashboardViewTest {
    @Rule public final StandIns standIns = new StandIns();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void designsFingerprintAbsentPartsAndWeatherLabels() throws Exception {
        NativeTvDashboardView view = new NativeTvDashboardView(context);
        view.setModel(model("cinema-dark"));
        assertEquals(0xFF0B0E13, ((ColorDrawable) view.getBackground()).getColor());
        view.setModel(model("neon"));
        assertEquals(0xFFF3F5F9, ((ColorDrawable) view.getBackground()).getColor());

        // Applying an equal model again must keep the existing first child rather than rebuild it.
        View page = view.getChildAt(0);
        view.setModel(model("neon"));
        assertSame(page, view.getChildAt(0));

        // Only sections the model has data for are built: events exist, while home name, matches,
        // prayers and wifi have no source here.
        assertNotNull(view.findViewWithTag("events"));
        for (String absent : new String[] {"home_name", "matches", "prayers", "wifi"}) assertNull(absent, view.findViewWithTag(absent));

        JSONArray points = model("neon").getJSONObject("content").getJSONObject("weather").getJSONArray("points");
        // Labels go on every stride-th point from index 0. The expected list is built with the
        // same stride, so the test follows whatever value it returns for these five points; each
        // label is the time, a newline and the temperature with a degree sign.
        int stride = TvTypography.weatherLabelStride(points.length());
        List<String> labels = new ArrayList<>(), expected = new ArrayList<>();
        collect(view, labels);
        for (int i = 0; i < points.length(); i += stride)
            expected.add(points.getJSONObject(i).getString("time") + "\n" + points.getJSONObject(i).getInt("temp") + "°");
        assertEquals(expected, labels);
    }

    @Test public void cachedImagesLoadOfflineAndUncachedOnesGiveNull() throws Exception {
        String media = standIns.server.baseUrl().replace("/api", "/media/team-");
        // The online load of 101 lets it be read later with the server stopped. 102 was never
        // fetched, so loading it with the last argument true gives null.
        assertNotNull(NativeDisplayImageLoader.load(context, media + "101.png", false));
        assertNull(NativeDisplayImageLoader.load(context, media + "102.png", true));
        standIns.server.stop();
        assertNotNull(NativeDisplayImageLoader.load(context, media + "101.png", true));
    }

    private static JSONObject model(String design) throws Exception {
        // Single quotes are swapped for double quotes to keep the literal readable; only
        // display_design varies between calls.
        return new JSONObject(("{'ok':true,'paired':true,'content':{'config':{'display_design':'" + design + "'},"
                + "'events':[{'title':'Dentist','date':'2030-01-02','time':'10:00'}],'weather':{'city':'Cairo','points':"
                + "[{'time':'06:00','temp':19},{'time':'09:00','temp':24},{'time':'12:00','temp':29},"
                + "{'time':'15:00','temp':30},{'time':'18:00','temp':25}]}}}").replace('\'', '"'));
    }

    /**
     * Depth-first and in child order, so labels come out in the order they sit in the view tree.
     */
    private static void collect(View view, List<String> labels) {
        if ("weather_label".equals(view.getTag())) labels.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), labels);
    }
}
