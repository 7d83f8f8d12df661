package com.meldatix.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps one JSON value per store name in private preferences, encrypted with an AES-GCM key from
 * AndroidKeyStore, next to its IV and the time it was saved. A value that does not decrypt, or is
 * older than DisplayCachePolicy allows, reads as absent and is removed. All stores share one lock,
 * so instances of the same name never interleave a read, check and write.
 */
public final class SecureMobileStore {
    private static final Object LOCK = new Object();
    private static final String KEY_ALIAS = "meldatix_home_secure_store_v1";
    private static final String DATA = "data", IV = "iv", SAVED_AT = "saved_at";

    private final SharedPreferences preferences;

    public static final class Entry {
        public final String json;
        final long savedAt;

        Entry(String json, long savedAt) { this.json = json; this.savedAt = savedAt; }
    }

    public SecureMobileStore(Context context) { this(context, "sync_queue"); }

    public SecureMobileStore(Context context, String name) {
        preferences = context.getSharedPreferences("meldatix_home_secure_" + name, Context.MODE_PRIVATE);
    }

    public Entry load(long now) {
        synchronized (LOCK) {
            Entry entry = read();
            if (entry == null || DisplayCachePolicy.isFresh(entry.savedAt, now)) return entry;
            clear();
            return null;
        }
    }

    /** Like load, without the freshness rule. */
    Entry read() {
        synchronized (LOCK) {
            String data = preferences.getString(DATA, null), iv = preferences.getString(IV, null);
            if (data == null || iv == null) return null;
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, NativeSessionStore.key(KEY_ALIAS), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
                String json = new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
                return new Entry(json, preferences.getLong(SAVED_AT, 0L));
            } catch (Exception damaged) {
                clear();
                return null;
            }
        }
    }

    /** The saved time without decrypting, 0 when nothing is stored. */
    long savedAt() {
        synchronized (LOCK) { return preferences.getLong(SAVED_AT, 0L); }
    }

    public boolean save(String json, long now) {
        synchronized (LOCK) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, NativeSessionStore.key(KEY_ALIAS));
                byte[] encrypted = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
                // commit, not apply: a caller that gets true may rely on the value being on disk.
                return preferences.edit()
                    .putString(DATA, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putString(IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putLong(SAVED_AT, now)
                    .commit();
            } catch (Exception failure) {
                return false;
            }
        }
    }

    public void clear() {
        synchronized (LOCK) { preferences.edit().remove(DATA).remove(IV).remove(SAVED_AT).apply(); }
    }
}
