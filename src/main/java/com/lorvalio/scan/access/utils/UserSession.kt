package com.lorvalio.scan.access.utils

import android.content.Context
import android.content.SharedPreferences
import com.lorvalio.core.util.code.DynamicCodeUtil
import com.lorvalio.scan.access.bean.v3.UsrUserBean
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The signed-in user, kept in SharedPreferences: token, access QR code and user; App opens it.
 */
object UserSession {

    /**
     * init must run before any other call, or the lateinit access throws.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
    }

    /**
     * "" until a token is saved.
     */
    fun getToken(): String = prefs.getString("token", "") ?: ""

    fun saveToken(token: String) = prefs.edit().putString("token", token).apply()

    fun getQrCode(): String = prefs.getString("qrCode", "") ?: ""

    fun saveQrCode(qrCode: String) = prefs.edit().putString("qrCode", qrCode).apply()

    /**
     * Stored JSON that no longer reads as a user gives null instead of throwing.
     */
    fun getUser(): UsrUserBean? =
        prefs.getString("user", null)?.let { runCatching { Json.decodeFromString<UsrUserBean>(it) }.getOrNull() }

    /** Keeps the user; its phone stays as the account for the next sign-in. */
    fun saveUser(user: UsrUserBean) =
        prefs.edit().putString("user", Json.encodeToString(user)).putString("account", user.phone).apply()

    /** The phone of the last user who signed in, also after sign-out. */
    fun getAccount(): String = prefs.getString("account", "") ?: ""

    /**
     * Signed in means only a non-empty token; the stored user is not checked.
     */
    fun isLoggedIn(): Boolean = getToken().isNotEmpty()

    /** True only the first time it is asked after installing. */
    fun isFirstEnter(): Boolean {
        val first = prefs.getBoolean("firstEnter", true)
        // Cleared on the first ask, so every later call returns false.
        if (first) prefs.edit().putBoolean("firstEnter", false).apply()
        return first
    }

    /** What the Bluetooth door reader is sent: the access QR code and the current door password. */
    fun generateSN(): String = getQrCode() + ":" + DynamicCodeUtil.generateCode(getToken(), DOOR_PASSWORD_PERIOD)

    /** Seconds that one door password holds. */
    const val DOOR_PASSWORD_PERIOD = 240L
}
