/*
 * Wraps one private preference file named after the package. Reads fall back to a blank string or
 * false, and writes are applied asynchronously.
 */
package com.evvavik.extractor

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's SharedPreferences: unset strings read as blank, unset flags as false.
 */
class PreferenceStore(context: Context) {

    private val preferences: SharedPreferences =
            context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    fun getString(key: String): String {
        return preferences.getString(key, "") ?: ""
    }

    fun putString(key: String, value: String) {
        // apply updates the in-memory values at once and writes to disk later, so a read right
        // after sees the new value.
        preferences.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String): Boolean {
        return preferences.getBoolean(key, false)
    }

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
