/*
 * Checks the phone's local stores: NativeSessionStore for the device id and member token, the
 * week-limited encrypted SecureMobileStore and SecureDisplayCache, and SecureTokenStore. Values
 * are read back through new instances to show they persist, and the raw SharedPreferences are
 * inspected to show the plain value never appears in them. tamper() changes a stored string so
 * that a damaged entry is seen to read as null and be deleted. The seven-day age limit is traced
 * to the millisecond.
 */
package com.meldatix.home;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeSessionStoreTest {
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604800000 ms.
     */
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;
    @Rule public final StandIns standIns = new StandIns();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void theMemberIdentityIsStableEncryptedAndDroppedWhole() throws Exception {
        NativeSessionStore store = new NativeSessionStore(context);
        String device = store.deviceId();
        // A fresh instance returns the same id, so the id persists.
        assertEquals(device, new NativeSessionStore(context).deviceId());
        HomeApiClient.Session signIn = new HomeApiClient().bootstrap(device, null);
        // Surrounding whitespace is stripped before the token is stored.
        store.saveMemberToken(" " + signIn.memberToken + "\n");
        assertEquals(signIn.memberToken, new NativeSessionStore(context).loadMemberToken());
        SharedPreferences preferences = context.getSharedPreferences("meldatix_home_native_session", 0);
        assertFalse(preferences.getAll().toString().contains(signIn.memberToken));
        // A malformed token throws, and the token saved earlier is gone afterwards.
        assertThrows(IllegalArgumentException.class, () -> store.saveMemberToken("not a token"));
        assertNull(store.loadMemberToken());

        store.saveMemberToken(signIn.memberToken);
        tamper(preferences, "member_token");
        assertNull(store.loadMemberToken());
        // The damaged entry is deleted, not just ignored.
        assertFalse(preferences.contains("member_token"));

        long now = System.currentTimeMillis();
        store.saveMemberToken(signIn.memberToken);
        // Seeds a cached session, a queue overlay and a pending settings change, so the reset can
        // be seen to clear each of them.
        SecureMobileStore cached = new SecureMobileStore(context, "session");
        cached.save(new JSONObject().put("device", device).put("session", signIn.json).toString(), now);
        NativeSyncQueue queue = NativeSyncQueue.get(context);
        queue.overlaySession(new JSONObject(signIn.json.toString()));
        queue.enqueueSettings(new JSONObject().put("household", "Villa"), null, null);
        store.resetIdentity();
        assertNull(store.loadMemberToken());
        assertNull(cached.load(System.currentTimeMillis()));
        assertNull(new SecureMobileStore(context).load(System.currentTimeMillis()));
        // Even after a new overlay, nothing is pending, and the device id changes.
        queue.overlaySession(new JSONObject(signIn.json.toString()));
        assertFalse(queue.pending());
        assertNotEquals(device, store.deviceId());
    }

    @Test public void storedValuesThatAreDamagedOrOlderThanAWeekReadAsAbsent() throws Exception {
        long now = System.currentTimeMillis();
        SecureMobileStore store = new SecureMobileStore(context, "session");
        SharedPreferences preferences = context.getSharedPreferences("meldatix_home_secure_session", 0);
        assertTrue(store.save("{\"secret\":1}", now));
        assertFalse(preferences.getAll().toString().contains("secret"));
        tamper(preferences, "data");
        assertNull(store.load(now));
        assertFalse(preferences.contains("data"));
        // A save exactly WEEK old reads absent, one 1 ms younger is kept, and a save time 1 ms in
        // the future also reads absent.
        store.save("{}", now - WEEK);
        assertNull(store.load(now));
        store.save("{}", now - WEEK + 1);
        assertEquals("{}", store.load(now).json);
        store.save("{}", now + 1);
        assertNull(store.load(now));

        SecureDisplayCache cache = new SecureDisplayCache(context);
        cache.save("{\"paired\":true}", now - WEEK - 1);
        // lastSuccessfulSyncAt still reports an expired copy's time while load returns null.
        assertEquals(now - WEEK - 1, cache.lastSuccessfulSyncAt());
        assertNull(cache.load(now));
        cache.save("{\"paired\":true}", now - 5);
        assertEquals(now - 5, cache.load(now).lastSuccessfulSyncAt);

        SecureTokenStore tokens = new SecureTokenStore(context);
        tokens.save("screen-token");
        // Setting saved_at to 1 does not stop the screen token from loading.
        context.getSharedPreferences("meldatix_home_secure_screen_token", 0).edit().putLong("saved_at", 1).commit();
        assertEquals("screen-token", tokens.load());
    }

    private static void tamper(SharedPreferences preferences, String key) {
        String value = preferences.getString(key, "");
        // Swaps the first character between A and B, so the value changes but keeps its length;
        // the stored value must be non-empty.
        preferences.edit().putString(key, (value.charAt(0) == 'A' ? 'B' : 'A') + value.substring(1)).commit();
    }
}
