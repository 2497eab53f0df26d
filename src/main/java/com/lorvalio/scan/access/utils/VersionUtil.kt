/*
 * Reads this app's own version code from the package manager.
 */
package com.lorvalio.scan.access.utils

import android.content.Context

object VersionUtil {

    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Int = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}
