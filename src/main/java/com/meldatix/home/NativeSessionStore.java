/*
 * Keeps this install's device id, the member token and the language choice in one private
 * preferences file, with the token encrypted by AES-GCM under a key held in the Android Keystore.
 * saveMemberToken stores ciphertext and IV as two Base64 strings, and loadMemberToken reverses
 * that, validating the result and clearing the token when decryption or validation fails.
 * clearMemberToken also empties the sync queue, the "session" SecureMobileStore and
 * HomeApiClient's recent session, so removing the token removes the data tied to it. Locking is
 * per instance, and NativeSyncQueue creates a new instance on each use.
 */
package com.meldatix.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class NativeSessionStore {
    private static final String PREFS = "meldatix_home_native_session";
    private static final String DEVICE_ID = "device_id";
    private static final String TOKEN = "member_token";
    private static final String IV = "member_token_iv";
    private static final String LANGUAGE = "language";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "meldatix_home_member_token_v1";

    private final SharedPreferences preferences;
    private final Context context;

    public NativeSessionStore(Context context) {
        // Only the application context is kept, because clearMemberToken hands it to the sync
        // queue singleton and to SecureMobileStore.
        this.context = context.getApplicationContext();
        this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized String deviceId() {
        String value = preferences.getString(DEVICE_ID, "");
        // A stored id is reused only if it has 20 to 120 letters, digits, underscores or hyphens,
        // and the empty default fails that test. A new id is "home_" plus the 32 hex digits of a
        // UUID with its dashes removed, which is 37 characters and passes the same pattern on the
        // next read.
        if (value != null && value.matches("[A-Za-z0-9_-]{20,120}")) return value;
        value = "home_" + UUID.randomUUID().toString().replace("-", "");
        preferences.edit().putString(DEVICE_ID, value).apply();
        return value;
    }

    public synchronized void resetIdentity() {
        // The token and the data tied to it are cleared before the id, so the next deviceId() call
        // creates a fresh id with no token left over from the old identity.
        clearMemberToken();
        preferences.edit().remove(DEVICE_ID).apply();
    }

    public synchronized void saveMemberToken(String token) throws Exception {
        String value = token == null ? "" : token.trim();
        // The trimmed token must be 32 to 180 of the same characters allowed in device ids.
        // Invalid input also wipes any stored token before throwing, so a rejected save never
        // leaves an older token in place.
        if (!value.matches("[A-Za-z0-9_-]{32,180}")) {
            clearMemberToken();
            throw new IllegalArgumentException("invalid_member_token");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied because the key requires randomized encryption, so the Keystore picks
        // a fresh IV for each save, and it is read back through getIV. The GCM tag is appended to
        // the bytes returned by doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, key(KEY_ALIAS));
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        preferences.edit()
            .putString(TOKEN, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString(IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .apply();
    }

    public synchronized String loadMemberToken() {
        String encrypted = preferences.getString(TOKEN, null);
        String iv = preferences.getString(IV, null);
        // If either half is missing, null is returned without clearing anything.
        if (encrypted == null || iv == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the tag written by saveMemberToken, or doFinal
            // throws and the token is cleared.
            cipher.init(Cipher.DECRYPT_MODE, key(KEY_ALIAS), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            String value = new String(
                cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)),
                StandardCharsets.UTF_8
            ).trim();
            // The decrypted text is checked again with the save pattern, and any other result
            // falls through to the clearing step.
            if (value.matches("[A-Za-z0-9_-]{32,180}")) return value;
        } catch (Exception ignored) {
            // A damaged or unreadable encrypted value must not survive.
        }
        // This is reached on bad Base64, a failed decrypt (for example after the key was replaced)
        // or a token that fails the pattern, and it also empties the sync queue.
        clearMemberToken();
        return null;
    }

    public synchronized void clearMemberToken() {
        // The queue's clear() increments its generation, so a drain that is already running stops
        // before it sends or acknowledges anything under the old token.
        NativeSyncQueue.get(context).clear();
        new SecureMobileStore(context, "session").clear();
        HomeApiClient.clearRecentSession();
        preferences.edit().remove(TOKEN).remove(IV).apply();
    }

    public synchronized String language() {
        String value = preferences.getString(LANGUAGE, "ar");
        // Any stored value other than "en", including a missing one, reads as "ar".
        return "en".equals(value) ? "en" : "ar";
    }

    public synchronized void setLanguage(String value) {
        // Values are normalized the same way on write, so only "en" or "ar" is ever stored.
        preferences.edit().putString(LANGUAGE, "en".equals(value) ? "en" : "ar").apply();
    }

    /**
     * Reuses the key under the alias and creates it on first use. If that key is later replaced,
     * stored tokens no longer decrypt, and loadMemberToken clears them. SecureMobileStore keeps its
     * values under a key of its own.
     */
    static SecretKey key(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        // A Keystore instance must be loaded before it can be read, and the null argument is how
        // the Android provider is loaded.
        keyStore.load(null);
        Key existing = keyStore.getKey(alias, null);
        // When the alias is empty or holds something that is not a secret key, a new AES key is
        // generated.
        if (existing instanceof SecretKey) return (SecretKey) existing;

        KeyGenerator generator = KeyGenerator.getInstance("AES", KEYSTORE);
        generator.init(new KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        // The generated key is stored in the Keystore under the alias, so the next call takes the
        // reuse branch above.
        return generator.generateKey();
    }
}
