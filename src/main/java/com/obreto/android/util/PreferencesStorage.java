/*
 * Implements Storage on SharedPreferences, preferring an encrypted preferences file and falling
 * back to a plain private one if the encrypted store cannot be created. Instances come only from
 * the static create factory. The constructor picks the backing file once, and every getter and
 * putter delegates to it.
 */
package com.obreto.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public class PreferencesStorage implements Storage {

    private final SharedPreferences sharedPreferences;

    public static Storage create(Context context) {
        return new PreferencesStorage(context);
    }

    private PreferencesStorage(Context context) {
        SharedPreferences temp;
        try {
            // Keys use AES256_SIV, which is deterministic, so the same key name always maps to the
            // same stored entry; values use AES256_GCM. The master key lives in the Android
            // Keystore under the default alias.
            temp = EncryptedSharedPreferences.create(
                    context,
                    "secret_shared_prefs",
                    new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            // Any exception during key or file setup lands here. The fallback file is separate, so
            // values written to one file are not found in the other.
            temp = context.getSharedPreferences("FS", Context.MODE_PRIVATE);
        }
        sharedPreferences = temp;
    }

    @Override
    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    @Override
    public String putString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after the put sees the new value. The argument is returned unchanged.
        sharedPreferences.edit().putString(key, value).apply();
        return value;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    @Override
    public long putLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
        return value;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
        return value;
    }
}
