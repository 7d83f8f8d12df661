/*
 * Tests that queued offline edits survive a process restart and later drain merged with the
 * server. A phone is signed in, paired with a screen and its session cached. A screen edit and a
 * settings edit are queued while the API base is unreachable, and the queue's worker is stopped so
 * the failed attempt stays recorded. The singleton is then cleared, and the reloaded queue must
 * overlay its edits only on a session from the same household. Finally the job service drains it,
 * keeping changes the server received in the meantime.
 */
package com.meldatix.home;

import static com.meldatix.home.stubs.StartRunner.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeSyncQueueTest {
    @Rule public final StandIns standIns = new StandIns();
    private final Context context = RuntimeEnvironment.getApplication();
    private final HomeApiClient api = new HomeApiClient();

    @Test public void queuedEditsOutliveTheProcessAndDrainMergedWithTheServer() throws Exception {
        NativeSessionStore store = new NativeSessionStore(context);
        String device = store.deviceId(), token = api.bootstrap(device, null).memberToken;
        store.saveMemberToken(token);
        // Pairing a screen to this member makes the next bootstrap list it under screens, which
        // later steps read at index 0.
        api.pairScreen(device, token, api.registerScreen().pairingCode);
        JSONObject session = api.bootstrap(device, token).json;
        new SecureMobileStore(context, "session").save(new JSONObject().put("device", device).put("session", session).toString(), System.currentTimeMillis());
        NativeSyncQueue queue = NativeSyncQueue.get(context);
        queue.overlaySession(new JSONObject(session.toString()));
        // With nothing queued yet, the status reads as fully synced.
        assertEquals("All changes synced", queue.status(false));
        JSONObject screen = session.getJSONArray("screens").getJSONObject(0), config = screen.getJSONObject("config");

        // The first drain fails; then the process dies.
        System.setProperty("mkhome.api", standIns.server.baseUrl() + "/nowhere");
        // Both edits are queued while the API base points at a path the server does not serve, so
        // the drain attempt fails.
        queue.enqueue(screen, new JSONObject(config.toString()).put("display_design", "cinema-dark"), "Lounge");
        queue.enqueueSettings(new JSONObject().put("household", "Villa"), null, null);
        // shutdown lets tasks already submitted run but takes no new ones. Awaiting termination
        // means the failed attempt has finished before the status is read.
        ScheduledExecutorService worker = field(queue, "worker");
        worker.shutdown();
        assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals("Saved locally · sync failed · tap to retry", queue.status(false));
        String stored = context.getSharedPreferences("meldatix_home_secure_sync_queue", 0).getAll().toString();
        // The queue is persisted in this preferences file, but none of the edited values may
        // appear in its plain contents.
        assertFalse(stored, stored.contains("Lounge") || stored.contains("Villa") || stored.contains("cinema"));

        System.setProperty("mkhome.api", standIns.server.baseUrl());
        // Clearing the static singleton acts like a process restart: the next get builds a new
        // queue that knows the edits only from what it persisted.
        Field instance = NativeSyncQueue.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        queue = NativeSyncQueue.get(context);
        assertEquals("Saved locally · sync pending", queue.status(false));
        JSONObject shown = new JSONObject(session.toString());
        queue.overlaySession(shown);
        JSONObject shownScreen = shown.getJSONArray("screens").getJSONObject(0);
        assertEquals("Villa", shown.getString("household_name"));
        assertEquals("Lounge", shownScreen.getString("device_name"));
        assertEquals("cinema-dark", shownScreen.getJSONObject("config").getString("display_design"));
        // With a different household_code the edits do not apply: the household name keeps the
        // server value and pending() is false. They are still kept, though, since the drain below
        // sends them.
        JSONObject elsewhere = new JSONObject(session.toString()).put("household_code", "ELSEWHERE");
        queue.overlaySession(elsewhere);
        assertFalse(queue.pending());
        assertEquals("My Home", elsewhere.getString("household_name"));
        assertEquals("Home TV", queue.overlay(screen).getString("device_name"));
        // Overlaying the matching session again points the queue back at this household before the
        // drain.
        queue.overlaySession(new JSONObject(session.toString()));

        JSONObject paris = new JSONObject().put("city", "Paris").put("timezone", "Europe/Paris");
        // Before the drain, the server gets changes the queue never saw: an extra clock in the
        // screen config and a wifi setting pushed at the current revision.
        api.updateScreen(device, token, screen.getString("id"), "Home TV", new JSONObject(config.toString()).put("extra_clocks", new JSONArray().put(paris)));
        JSONObject meanwhile = api.bootstrap(device, token).json;
        api.syncState(device, token, meanwhile.getInt("revision"), meanwhile.getJSONObject("state").put("settings", new JSONObject().put("wifi", new JSONObject().put("ssid", "Home"))));

        NativeSyncJobService job = Robolectric.buildService(NativeSyncJobService.class).create().get();
        // waitFor polls up to 10 seconds for the job to report finished. A finish with no
        // reschedule means the drain succeeded.
        assertTrue(job.onStartJob(null));
        assertTrue(waitFor(() -> shadowOf(job).getIsJobFinished(), 10_000));
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertEquals("All changes synced", queue.status(false));
        // The server holds the queued names and design together with the wifi setting and Paris
        // clock written meanwhile, so the merge kept both sides.
        JSONObject server = api.bootstrap(device, token).json, served = server.getJSONArray("screens").getJSONObject(0);
        assertEquals("Villa", server.getString("household_name"));
        assertEquals("Home", server.getJSONObject("state").getJSONObject("settings").getJSONObject("wifi").getString("ssid"));
        assertEquals("Lounge", served.getString("device_name"));
        assertEquals("cinema-dark", served.getJSONObject("config").getString("display_design"));
        assertEquals("Paris", served.getJSONObject("config").getJSONArray("extra_clocks").getJSONObject(0).getString("city"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
