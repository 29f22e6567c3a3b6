/*
 * Returns a stored random UUID, generating and saving one on the first call; getInstance binds to
 * the application context, so no activity is held.
 */
package com.elvitec.elvitec.utils

import android.content.Context
import java.util.UUID

/**
 * One UUID per install, created on first use and kept in SharedPreferences.
 */
class DeviceIdentifier private constructor(context: Context) {

    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getUUID(): String {
        // apply writes to disk in the background, but the in-memory preferences take the value at
        // once, so the next call returns the same UUID.
        return preferences.getString(KEY_UUID, null) ?: UUID.randomUUID().toString().also { uuid ->
            preferences.edit().putString(KEY_UUID, uuid).apply()
        }
    }

    companion object {
        private const val PREFS_NAME = "device_identifier"
        private const val KEY_UUID = "device_uuid"

        fun getInstance(context: Context): DeviceIdentifier {
            return DeviceIdentifier(context.applicationContext)
        }
    }
}
