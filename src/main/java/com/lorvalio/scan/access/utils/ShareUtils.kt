package com.lorvalio.scan.access.utils

import android.content.Context

/**
 * Per-user settings in SharedPreferences: the chosen community (JSON), auto-location, and the avatar.
 */
object ShareUtils {

    /**
     * All these settings live in one file; a null context throws.
     */
    private fun prefs(context: Context?) = context!!.getSharedPreferences("share_utils", Context.MODE_PRIVATE)

    /**
     * A missing key reads as "" or false.
     */
    fun getString(context: Context?, key: String): String = prefs(context).getString(key, "") ?: ""

    fun getBoolean(context: Context?, key: String): Boolean = prefs(context).getBoolean(key, false)

    /**
     * apply writes to disk in the background, but the value can be read back at once.
     */
    fun setCommunity(json: String, context: Context?, key: String) = prefs(context).edit().putString(key, json).apply()

    fun setAutoLocation(value: Boolean, context: Context?, key: String) = prefs(context).edit().putBoolean(key, value).apply()

    /** The avatar's local path or URL, null before one is saved. */
    fun getAvatar(context: Context?): String? = prefs(context).getString("avatar", null)

    /**
     * A null path removes the saved avatar.
     */
    fun saveAvatar(path: String?, context: Context?) = prefs(context).edit().putString("avatar", path).apply()
}
