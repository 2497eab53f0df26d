/*
 * Launches activities with typed Pair extras, shares a bitmap through a FileProvider, checks
 * external storage and reads ANDROID_ID. The device id is cached in deviceId, which init or the
 * first getDeviceId call fills.
 */
package com.lorvalio.core.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.os.Parcelable
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.Serializable

/**
 * Intents with Pair extras, sharing, storage and device id.
 */
object IntentUtils2 {

    private var deviceId: String? = null

    /** Reads the device id once, for getDeviceId. */
    fun init(context: Context) {
        deviceId = readDeviceId(context)
    }

    fun createIntent(context: Context, cls: Class<*>, vararg extras: Pair<String, Any?>): Intent {
        val intent = Intent(context, cls)
        for ((key, value) in extras) {
            // The branch order matters. A String is also Serializable, and a type that is both
            // Parcelable and Serializable is sent as Parcelable. Any other type throws
            // IllegalArgumentException.
            when (value) {
                // A null value still adds the key, with a null String as its value.
                null -> intent.putExtra(key, null as String?)
                is String -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Float -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is Parcelable -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
                else -> throw IllegalArgumentException("Extra $key has an unsupported type ${value.javaClass.name}")
            }
        }
        return intent
    }

    fun hasSdCard(): Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    /** Saves the bitmap as a picture and offers it to the apps that take images. */
    fun shareImage(context: Context, bitmap: Bitmap) {
        // getExternalFilesDir returns null when shared storage is unavailable, and the picture
        // then goes to the cache dir.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.cacheDir
        // The time in the name keeps each share from overwriting the one before.
        val file = File(dir, "share_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The authority must match a provider declared with packageName plus ".fileProvider".
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileProvider", file)
        // The read grant lets the receiving app open the content uri.
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/*")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK lets this start from a context that is not an Activity.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Reads the id and caches it on first use when init was not called.
     */
    fun getDeviceId(context: Context): String = deviceId ?: readDeviceId(context).also { deviceId = it }

    /**
     * Returns an empty string when ANDROID_ID is null.
     */
    @SuppressLint("HardwareIds")
    private fun readDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}

/**
 * T is reified, so its class becomes the intent target without a Class argument.
 */
inline fun <reified T : Activity> Activity.startActivity(vararg extras: Pair<String, Any?>) =
    startActivity(IntentUtils2.createIntent(this, T::class.java, *extras))

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg extras: Pair<String, Any?>) =
    startActivityForResult(IntentUtils2.createIntent(this, T::class.java, *extras), requestCode)
