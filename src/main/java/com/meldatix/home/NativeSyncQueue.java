/*
 * Holds unsent edits as a single JSON object and pushes them to the server in the background.
 * Entries are either screen edits keyed by screen id or settings patches keyed "@settings:" plus
 * the household code, and each entry carries a household, a device id and a random version.
 * enqueue and enqueueSettings write the change to memory and to SecureMobileStore, then call kick,
 * which schedules a drain after a short delay and also a persisted JobScheduler job for recovery.
 * drain sends entries of the current household one at a time and calls acknowledge after each
 * success, which updates the cached session snapshot and then removes or rebases the entry. The
 * generation counter is incremented by clear and by a household change, and any drain that started
 * under an older value stops without acknowledging.
 */
package com.meldatix.home;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSyncQueue {
    private static NativeSyncQueue instance;
    private final SecureMobileStore disk;
    private final Context context;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Runnable> listeners = new HashSet<>();
    /**
     * Maps an id to its entry. A screen entry holds config, name, base and base_name, while a
     * settings entry holds patch. The same map is written to disk on every change.
     */
    private JSONObject entries = new JSONObject();
    /**
     * scheduled is true while a delayed drain is waiting, running is true while a drain is in its
     * loop, and missed records a kick that arrived during a run.
     */
    private boolean scheduled, running, missed;
    private long generation;
    /**
     * An empty problem means no failure ("storage" and "retry" are the values set here). An empty
     * household means there is no scope, so pending() returns false and enqueuing throws.
     */
    private String problem = "", household = "";

    static synchronized NativeSyncQueue get(Context context) {
        // The application context is stored, since the singleton outlives any caller.
        if (instance == null) instance = new NativeSyncQueue(context.getApplicationContext());
        return instance;
    }

    private NativeSyncQueue(Context context) {
        this.context = context;
        disk = new SecureMobileStore(context);
        SecureMobileStore.Entry stored = disk.load(System.currentTimeMillis());
        if (stored != null) {
            // When the stored JSON cannot be parsed, entries stays empty and the status text
            // reports a sync failure.
            try { entries = new JSONObject(stored.json); } catch (Exception error) { problem = "storage"; }
        }
        SecureMobileStore.Entry session = new SecureMobileStore(context, "session").load(System.currentTimeMillis());
        if (session != null) {
            // The household scope is read from session.household_code in the cached snapshot, and
            // it stays empty when that field is absent.
            try { household = new JSONObject(session.json).getJSONObject("session").optString("household_code", ""); } catch (Exception ignored) {}
        }
    }

    synchronized void observe(Runnable listener) { listeners.add(listener); }
    synchronized void unobserve(Runnable listener) { listeners.remove(listener); }
    /**
     * Runs under the lock but only posts, so each listener runs later on the main thread and may
     * call back into the queue.
     */
    private synchronized void changed() { for (Runnable listener : listeners) main.post(listener); }

    synchronized String status(boolean arabic) {
        // Any recorded problem outranks the pending state in the status text.
        if (!problem.isEmpty()) return arabic ? "محفوظ محلياً · تعذرت المزامنة · أعد المحاولة" : "Saved locally · sync failed · tap to retry";
        if (pending()) return arabic ? "محفوظ محلياً · بانتظار المزامنة" : "Saved locally · sync pending";
        return arabic ? "تمت المزامنة" : "All changes synced";
    }

    synchronized void clear() {
        // Incrementing the generation makes any drain in flight stop at its next check and ignore
        // its acknowledgement.
        generation++; entries = new JSONObject(); disk.clear(); problem = ""; household = ""; changed();
    }

    synchronized JSONObject overlay(JSONObject screen) {
        try {
            // The copy leaves the caller's screen untouched; on any JSON error the original screen
            // is returned.
            JSONObject local = new JSONObject(screen.toString());
            JSONObject saved = entries.optJSONObject(local.optString("id"));
            // The queued config and name are shown only for an entry of the current household made
            // under this device id. For example, an entry saved in household "X" is ignored while
            // the scope is "Y".
            if (saved != null && household.equals(saved.optString("household"))
                && new NativeSessionStore(context).deviceId().equals(saved.optString("device"))) {
                local.put("config", saved.getJSONObject("config")).put("device_name", saved.getString("name"));
            }
            return local;
        } catch (Exception ignored) { return screen; }
    }

    synchronized void overlaySession(JSONObject session) {
        try {
            String scope = session.optString("household_code", "");
            // A new household code stops drains for the old scope and clears the problem. Entries
            // of the old household stay stored but are ignored by pending and drain.
            if (!scope.equals(household)) { household = scope; generation++; problem = ""; }
            JSONObject savedSettings = entries.optJSONObject("@settings:" + household);
            if (savedSettings != null && new NativeSessionStore(context).deviceId().equals(savedSettings.optString("device"))) {
                JSONObject state = session.optJSONObject("state");
                if (state == null) { state = new JSONObject(); session.put("state", state); }
                JSONObject settings = state.optJSONObject("settings");
                if (settings == null) { settings = new JSONObject(); state.put("settings", settings); }
                JSONObject patch = savedSettings.getJSONObject("patch");
                Iterator<String> fields = patch.keys();
                // Queued settings fields overwrite state.settings in the session object in place,
                // and a "household" field also replaces household_name.
                while (fields.hasNext()) { String key = fields.next(); settings.put(key, patch.get(key)); }
                if (patch.has("household")) session.put("household_name", patch.get("household"));
            }
        } catch (Exception ignored) {}
        JSONArray screens = session.optJSONArray("screens");
        for (int i = 0; screens != null && i < screens.length(); i++) {
            try {
                JSONObject screen = screens.optJSONObject(i);
                // Each screen in the array is replaced in place by its overlaid copy.
                if (screen != null) screens.put(i, overlay(screen));
            } catch (Exception ignored) {}
        }
    }

    synchronized void enqueue(JSONObject origin, JSONObject configuration, String name) throws Exception {
        String id = origin.optString("id", "");
        if (id.isEmpty()) throw new IllegalArgumentException("missing_screen");
        // A deep copy is kept so that a failed disk write restores memory to match the disk.
        JSONObject previous = new JSONObject(entries.toString());
        entries.put(id, screenEntry(origin, configuration, name));
        if (!disk.save(entries.toString(), System.currentTimeMillis())) {
            entries = previous;
            throw new IOException("local_save_failed");
        }
        // A successful local save clears the problem, because the new edit replaces the failed
        // attempt in the status.
        problem = ""; changed(); kick();
    }

    private JSONObject screenEntry(JSONObject origin, JSONObject configuration, String name) throws Exception {
        if (household.isEmpty()) throw new IllegalStateException("household_scope_missing");
        JSONObject old = entries.optJSONObject(origin.optString("id"));
        // base is the config the edits started from. The first edit takes the origin's config, and
        // later edits keep the old entry's base, so several edits made before a sync still compare
        // against the original. base_name follows the same rule.
        JSONObject base = old == null ? origin.optJSONObject("config") : old.optJSONObject("base");
        return new JSONObject().put("household", household)
            .put("device", new NativeSessionStore(context).deviceId())
            .put("name", name).put("config", new JSONObject(configuration.toString()))
            .put("base", base == null ? new JSONObject() : new JSONObject(base.toString()))
            .put("base_name", old == null ? origin.optString("device_name", "Home TV") : old.optString("base_name"))
            .put("version", UUID.randomUUID().toString());
    }

    synchronized void enqueueSettings(JSONObject patch, JSONArray screens, JSONArray originals) throws Exception {
        JSONObject previous = new JSONObject(entries.toString());
        try {
            if (household.isEmpty()) throw new IllegalStateException("household_scope_missing");
            String id = "@settings:" + household;
            JSONObject old = entries.optJSONObject(id);
            // The new patch is merged over any queued one, with later keys winning. For example, a
            // queued {a:1} followed by {a:2,b:3} becomes {a:2,b:3}.
            JSONObject settings = old == null ? new JSONObject() : new JSONObject(old.getJSONObject("patch").toString());
            Iterator<String> keys = patch.keys();
            while (keys.hasNext()) { String key = keys.next(); settings.put(key, patch.get(key)); }
            // An empty patch adds no settings entry, although screens can still be queued below.
            if (patch.length() > 0) entries.put(id, new JSONObject()
                .put("household", household).put("device", new NativeSessionStore(context).deviceId()).put("patch", settings)
                .put("version", UUID.randomUUID().toString()));
            for (int i = 0; screens != null && i < screens.length(); i++) {
                // Screens and originals are paired by index, so originals must have at least as
                // many items as screens.
                JSONObject source = screens.getJSONObject(i), original = originals.getJSONObject(i);
                entries.put(source.getString("id"), screenEntry(original, source.getJSONObject("config"), source.optString("device_name", "Home TV")));
            }
            if (!disk.save(entries.toString(), System.currentTimeMillis())) throw new IOException("local_save_failed");
        } catch (Exception error) { entries = previous; throw error; }
        problem = ""; changed(); kick();
    }

    synchronized void kick() {
        // At most one delayed drain is scheduled, and none while one runs; that drain kicks again
        // when it ends. The 450 ms delay lets rapid edits go out together.
        if (running) missed = true;
        // Nothing is scheduled when the current household has no entries.
        if (!pending() || scheduled || running) return;
        scheduled = true;
        worker.schedule(() -> {
            // scheduled is cleared before the drain begins, so a kick made during the drain sets
            // missed instead of being dropped.
            synchronized (NativeSyncQueue.this) { scheduled = false; }
            drain();
        }, 450, TimeUnit.MILLISECONDS);
        // Each kick submits the job again under the same id, which replaces any earlier one. The
        // job waits at least 15 s, needs any network, survives a reboot and backs off
        // exponentially from 30 s.
        scheduleRecovery();
    }

    private void scheduleRecovery() {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        scheduler.schedule(new JobInfo.Builder(
            5082,
            new ComponentName(context, NativeSyncJobService.class)
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setMinimumLatency(15_000)
            .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build());
    }

    synchronized boolean pending() {
        // Only entries of the current household count as pending.
        if (household.isEmpty()) return false;
        Iterator<String> ids = entries.keys();
        while (ids.hasNext()) { JSONObject item = entries.optJSONObject(ids.next()); if (item != null && household.equals(item.optString("household"))) return true; }
        return false;
    }

    private synchronized void acknowledge(
        String id,
        JSONObject queued,
        long epoch,
        JSONObject saved,
        String deviceName
    ) throws Exception {
        // An acknowledgement from a drain that began before a clear or a scope change does
        // nothing.
        if (epoch != generation) return;
        SecureMobileStore store = new SecureMobileStore(context, "session");
        SecureMobileStore.Entry entry = store.load(System.currentTimeMillis());
        // The cached session snapshot is updated with what was just sent, the settings patch or
        // the screen's new config and name, so it matches the server without another fetch.
        if (entry != null && household.equals(queued.optString("household"))) {
            JSONObject snapshot = new JSONObject(entry.json), remote = snapshot.getJSONObject("session");
            if (!household.equals(remote.optString("household_code"))) {
                // This exception reaches drain's catch, which marks the entry for retry while
                // leaving it queued.
                throw new IllegalStateException("snapshot_scope_changed");
            }
            if (id.startsWith("@settings:")) {
                JSONObject settings = remote.getJSONObject("state").getJSONObject("settings");
                JSONObject patch = queued.getJSONObject("patch");
                Iterator<String> keys = patch.keys();
                while (keys.hasNext()) { String key = keys.next(); settings.put(key, patch.get(key)); }
                if (patch.has("household")) remote.put("household_name", patch.get("household"));
            } else {
                JSONArray screens = remote.optJSONArray("screens");
                for (int i = 0; screens != null && i < screens.length(); i++) {
                    JSONObject current = screens.getJSONObject(i);
                    if (id.equals(current.optString("id"))) {
                        current.put("config", saved).put("device_name", deviceName);
                    }
                }
            }
            if (!store.save(snapshot.toString(), System.currentTimeMillis())) {
                throw new IOException("snapshot_ack_failed");
            }
        }
        JSONObject live = entries.optJSONObject(id);
        // The copy is taken before the live entry is changed in place below.
        JSONObject rollback = new JSONObject(entries.toString());
        // A matching version means the entry was not edited during the send, so it is done.
        if (live != null && queued.getString("version").equals(live.optString("version"))) {
            entries.remove(id);
        } else if (live != null && saved != null) {
            JSONObject ancestor = queued.getJSONObject("config");
            live.put("config", ScreenEditMerge.merge(
                ancestor, live.getJSONObject("config"), saved
            ));
            // The sent name is adopted only when the name was not changed after the entry was
            // taken.
            if (live.getString("name").equals(queued.getString("name"))) {
                live.put("name", deviceName);
            }
            live.put("base", saved).put("base_name", deviceName);
        }
        if (!disk.save(entries.toString(), System.currentTimeMillis())) {
            entries = rollback;
            throw new IOException("local_ack_failed");
        }
        problem = "";
        HomeApiClient.clearRecentSession();
        changed();
    }

    void drain() {
        long epoch;
        synchronized (this) {
            // Only one drain runs at a time, whether it was started by the worker or by the job
            // service.
            if (running) return;
            running = true; missed = false;
            epoch = generation;
        }
        // Holds id|version pairs, so each version is tried at most once per drain. A failing entry
        // cannot loop forever, while an entry edited again gets another try.
        Set<String> attempted = new HashSet<>();
        try {
            // onStopJob interrupts this thread, which ends the loop.
            while (!Thread.currentThread().isInterrupted()) {
                String id = null; JSONObject queued = null;
                synchronized (this) {
                    if (epoch != generation || entries.length() == 0) return;
                    try {
                        Iterator<String> ids = entries.keys();
                        while (ids.hasNext()) {
                            String candidate = ids.next();
                            JSONObject item = entries.getJSONObject(candidate);
                            if (household.equals(item.optString("household"))
                                && !attempted.contains(candidate + "|" + item.getString("version"))) {
                                // The entry is copied so that network calls made outside the lock
                                // work on a stable snapshot.
                                id = candidate; queued = new JSONObject(item.toString()); break;
                            }
                        }
                        // When every entry of the current household has been tried in this drain,
                        // the drain ends.
                        if (id == null) return;
                        attempted.add(id + "|" + queued.getString("version"));
                    } catch (Exception failure) {
                        if (epoch == generation) { problem = "retry"; changed(); }
                        return;
                    }
                }

                try {
                    NativeSessionStore identity = new NativeSessionStore(context);
                    // An entry saved under another device id, or with no member token, is not
                    // sent.
                    if (!identity.deviceId().equals(queued.optString("device")) || identity.loadMemberToken() == null) {
                        throw new IllegalStateException("identity_changed");
                    }
                    HomeApiClient api = new HomeApiClient();
                    String savedMember = identity.loadMemberToken();
                    HomeApiClient.Session remote = api.bootstrap(identity.deviceId(), savedMember);
                    if (!queued.getString("household").equals(remote.json.optString("household_code"))) {
                        throw new IllegalStateException("household_changed");
                    }
                    if (!remote.joined) {
                        throw new IllegalStateException("not_joined");
                    }
                    // The token is read again after the network call, and a token changed or
                    // cleared meanwhile stops this send.
                    if (!savedMember.equals(identity.loadMemberToken())) {
                        throw new IllegalStateException("identity_changed");
                    }
                    if (!remote.memberToken.isEmpty()) {
                        // The server may issue a new token, which is stored and used for the push.
                        identity.saveMemberToken(remote.memberToken);
                        savedMember = remote.memberToken;
                    }
                    if (id.startsWith("@settings:")) {
                        // The patch is applied onto the server's current state, which is then sent
                        // with its revision (0 when absent).
                        JSONObject state = remote.json.getJSONObject("state");
                        JSONObject settings = state.optJSONObject("settings");
                        if (settings == null) {
                            settings = new JSONObject();
                            state.put("settings", settings);
                        }
                        JSONObject patch = queued.getJSONObject("patch");
                        Iterator<String> fields = patch.keys();
                        while (fields.hasNext()) {
                            String key = fields.next();
                            settings.put(key, patch.get(key));
                        }
                        synchronized (this) {
                            // The generation and interrupt state are checked again just before the
                            // write, because the network call may have been slow.
                            if (epoch != generation || Thread.currentThread().isInterrupted()) return;
                        }
                        api.syncState(identity.deviceId(), savedMember, remote.json.optInt("revision", 0), state);
                        acknowledge(id, queued, epoch, null, null);
                        continue;
                    }

                    JSONObject latest = null;
                    JSONArray screens = remote.json.optJSONArray("screens");
                    for (int i = 0; screens != null && i < screens.length(); i++) {
                        JSONObject current = screens.getJSONObject(i);
                        // When ids repeat, the last matching screen is used.
                        if (id.equals(current.optString("id"))) latest = current;
                    }
                    // A screen that is gone from the server fails here and its entry stays queued.
                    if (latest == null) throw new IllegalStateException("screen_removed");
                    JSONObject merged = ScreenEditMerge.merge(
                        queued.getJSONObject("base"),
                        queued.getJSONObject("config"),
                        latest.optJSONObject("config")
                    );
                    String queuedName = queued.getString("name");
                    // An unchanged local name, meaning one equal to base_name, defers to the
                    // server's name. For example, name "Home TV", base_name "Home TV" and server
                    // "Lobby" sends "Lobby".
                    String remoteName = queuedName.equals(queued.optString("base_name"))
                        ? latest.optString("device_name", "Home TV") : queuedName;
                    synchronized (this) {
                        if (epoch != generation || Thread.currentThread().isInterrupted()) return;
                    }
                    api.updateScreen(identity.deviceId(), savedMember, id, remoteName, merged);
                    acknowledge(id, queued, epoch, merged, remoteName);
                } catch (Exception failure) {
                    // A failed entry marks retry, but the loop goes on to the other entries.
                    synchronized (this) { if (epoch == generation) { problem = "retry"; changed(); } }
                }
            }
        } finally {
            synchronized (this) {
                running = false;
                // A kick missed while this drain ran, such as an edit queued after the loop's last
                // look, gets a drain of its own. Entries still left otherwise surface as the retry
                // status.
                if (epoch == generation && missed) kick();
                else if (epoch == generation && pending()) { problem = "retry"; changed(); }
            }
        }
    }
}
