package com.meldatix.home;

import android.content.Context;

/** The screen token, kept encrypted like every SecureMobileStore value but with no expiry. */
public final class SecureTokenStore {
    private final SecureMobileStore store;

    public SecureTokenStore(Context context) { store = new SecureMobileStore(context, "screen_token"); }

    public void save(String token) { store.save(token, System.currentTimeMillis()); }

    public String load() {
        SecureMobileStore.Entry entry = store.read();
        return entry == null ? null : entry.json;
    }

    public void clear() { store.clear(); }
}
