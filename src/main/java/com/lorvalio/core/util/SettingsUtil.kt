package com.lorvalio.core.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * The system settings page of this app, where the user grants refused permissions.
 */
object SettingsUtil {

    fun openAppSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        // NEW_TASK lets a non-Activity context, such as the application, start the page; without
        // it that start throws.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
