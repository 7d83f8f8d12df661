/*
 * Robolectric tests of HomeApiClient against the server from the StandIns rule: how refused
 * requests reach the caller, and how recentBootstrap reuses a session for a time.
 */
package com.meldatix.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeApiClientTest {
    @Rule public final StandIns standIns = new StandIns();
    private final HomeApiClient api = new HomeApiClient();

    @Test public void refusalsReachTheCallerAsStatusCodes() throws Exception {
        HomeApiClient.Session home = api.bootstrap("device_0123456789abcdefghij", null);
        int revision = home.json.getInt("revision");
        // This sync uses the current revision and succeeds; the next one repeats that now stale
        // revision and is refused with 409 as an ApiException.
        api.syncState("device_0123456789abcdefghij", home.memberToken, revision, new JSONObject().put("settings", new JSONObject()));
        HomeApiClient.ApiException stale = assertThrows(HomeApiClient.ApiException.class,
            () -> api.syncState("device_0123456789abcdefghij", home.memberToken, revision, new JSONObject()));
        assertEquals(409, stale.statusCode);
        assertEquals("revision_conflict", stale.getMessage());

        // fetchDisplay reports a 401 as a response with status and body instead of throwing.
        HomeApiClient.NetworkResponse display = api.fetchDisplay("unknown");
        assertEquals(401, display.statusCode);
        assertTrue(display.utf8().contains("screen_unauthorized"));

        // Pointing the mkhome.api property at a path the server does not serve makes
        // registerScreen fail, with the HTTP status in the exception message.
        System.setProperty("mkhome.api", standIns.server.baseUrl() + "/nowhere");
        assertEquals("screen_register_http_404", assertThrows(Exception.class, api::registerScreen).getMessage());
    }

    @Test public void aRecentSessionIsReusedForThirtySecondsOrUntilCleared() throws Exception {
        String device = "device_0123456789abcdefghij", token = api.bootstrap(device, null).memberToken;
        assertEquals("My Home", api.recentBootstrap(device, token).json.getString("household_name"));
        rename(device, token, "Villa");
        // Within the reuse window the cached session still shows the old name.
        assertEquals("My Home", api.recentBootstrap(device, token).json.getString("household_name"));
        // Idling the main looper for 31 seconds moves Robolectric's clock past the 30 second
        // window, so the next call fetches again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("Villa", api.recentBootstrap(device, token).json.getString("household_name"));
        rename(device, token, "Casa");
        // Clearing the cached session makes the next call fetch the new name without waiting.
        HomeApiClient.clearRecentSession();
        assertEquals("Casa", api.recentBootstrap(device, token).json.getString("household_name"));
    }

    private void rename(String device, String token, String name) throws Exception {
        // Uses bootstrap, not recentBootstrap, so the revision is current; a cached revision would
        // be stale after a rename and the sync would get a 409.
        JSONObject session = api.bootstrap(device, token).json;
        api.syncState(device, token, session.getInt("revision"), session.getJSONObject("state").put("settings", new JSONObject().put("household", name)));
    }
}
