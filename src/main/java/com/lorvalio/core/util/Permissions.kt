package com.lorvalio.core.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Shared by every screen that asks through PermissionRequest.
 */
const val PERMISSION_REQUEST_CODE = 0x4C0

/**
 * One screen's runtime-permission request: runs the granted callback at once when every
 * permission is held, else asks and runs the granted or denied callback with the answer.
 */
class PermissionRequest {

    private var callbacks: Pair<() -> Unit, () -> Unit>? = null

    fun request(context: Context, permissions: Array<String>, denied: () -> Unit, granted: () -> Unit, ask: () -> Unit) {
        if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            granted()
            return
        }
        // A second request before the answer replaces the first request's callbacks.
        callbacks = denied to granted
        ask()
    }

    fun onResult(requestCode: Int, grantResults: IntArray) {
        val pending = callbacks ?: return
        // Another code leaves the pending callbacks in place.
        if (requestCode != PERMISSION_REQUEST_CODE) return
        callbacks = null
        // An empty result, as from an interrupted request, counts as denied.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            pending.second()
        } else {
            pending.first()
        }
    }
}
