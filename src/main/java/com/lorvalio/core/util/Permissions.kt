package com.lorvalio.core.util

import android.content.pm.PackageManager

const val PERMISSION_REQUEST_CODE = 0x4C0

/** Runs the granted or denied callback for our request; returns what stays pending. */
fun dispatchPermissionResult(
    requestCode: Int,
    grantResults: IntArray,
    callbacks: Pair<() -> Unit, () -> Unit>?
): Pair<() -> Unit, () -> Unit>? {
    if (callbacks == null || requestCode != PERMISSION_REQUEST_CODE) return callbacks
    if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
        callbacks.second()
    } else {
        callbacks.first()
    }
    return null
}
