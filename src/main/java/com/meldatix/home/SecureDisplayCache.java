package com.meldatix.home;

import android.content.Context;

/** The last paired display payload. Its saved time is the time of the last successful sync. */
public final class SecureDisplayCache {
    private final SecureMobileStore store;

    public static final class Entry {
        public final String json;
        public final long lastSuccessfulSyncAt;

        Entry(String json, long lastSuccessfulSyncAt) { this.json = json; this.lastSuccessfulSyncAt = lastSuccessfulSyncAt; }
    }

    public SecureDisplayCache(Context context) { store = new SecureMobileStore(context, "display_cache"); }

    public void save(String json, long syncedAt) { store.save(json, syncedAt); }

    public Entry load(long now) {
        SecureMobileStore.Entry entry = store.load(now);
        return entry == null ? null : new Entry(entry.json, entry.savedAt);
    }

    /** Read without decrypting, so it reports a stale copy too; 0 when none. */
    public long lastSuccessfulSyncAt() { return store.savedAt(); }

    public void clear() { store.clear(); }
}
