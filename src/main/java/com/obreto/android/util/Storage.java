/*
 * Typed key-value store: each getter returns the given default for a missing key, and each put
 * returns its value.
 */
package com.obreto.android.util;

public interface Storage {

    String getString(String key, String defaultValue);

    String putString(String key, String value);

    long getLong(String key, long defaultValue);

    long putLong(String key, long value);

    boolean getBoolean(String key, boolean defaultValue);

    boolean putBoolean(String key, boolean value);
}
