/*
 * Starts the camera or the picture picker through a headless fragment and hands each result to the
 * caller as a Uri, and crops a picture to a centre square saved as a JPEG. init must run before
 * takePhoto or chooseAlbum, which reach the fragment through the field it sets. The fragment holds
 * one pending callback, so a new request replaces the previous one's. crop decodes and writes on
 * the calling thread and calls back before returning.
 */
package com.lorvalio.core.util

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.io.File

/**
 * Takes a photo or picks one from the album, and crops a picture to a square; each result comes
 * back to its callback, null when the user backs out.
 */
class PictureCropUtils(private val activity: FragmentActivity) {

    private lateinit var results: ResultFragment

    /** Adds the headless fragment that receives the camera and album results. */
    fun init() {
        val manager = activity.supportFragmentManager
        // Reuses a fragment already under the tag, as after the activity is recreated, so a single
        // one receives the results.
        results = manager.findFragmentByTag(TAG) as? ResultFragment
            ?: ResultFragment().also { manager.beginTransaction().add(it, TAG).commitAllowingStateLoss() }
    }

    fun takePhoto(callback: (Uri?) -> Unit) {
        // Every capture writes the same file name, so each photo overwrites the last one.
        val file = File(activity.externalCacheDir ?: activity.cacheDir, "capture.jpg")
        val output = FileProvider.getUriForFile(activity, activity.packageName + ".fileProvider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, output)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // The callback gets a file Uri of that file, not the content Uri handed to the camera.
        results.start(intent) { ok, _ -> callback(if (ok) Uri.fromFile(file) else null) }
    }

    fun chooseAlbum(callback: (Uri?) -> Unit) {
        val intent = Intent(Intent.ACTION_PICK).setType("image/*")
        results.start(intent) { ok, data -> callback(if (ok) data?.data else null) }
    }

    /** Cuts the middle square of the picture, at most MAX_SIZE px a side, into a new file. */
    fun crop(source: Uri, callback: (Uri?) -> Unit) {
        // Null when no stream opens or the bytes don't decode; either way the callback gets null.
        val bitmap = activity.contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
        if (bitmap == null) {
            callback(null)
            return
        }
        val side = minOf(bitmap.width, bitmap.height)
        // Example: a 1200x900 picture gives side 900 and a square cut from x 150, y 0.
        val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        // A 900 px side is scaled down to 800x800; a 600 px side stays 600x600.
        val scaled = if (side > MAX_SIZE) Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true) else square
        val file = File(activity.cacheDir, "crop_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        callback(Uri.fromFile(file))
    }

    class ResultFragment : Fragment() {
        private var pending: ((Boolean, Intent?) -> Unit)? = null

        fun start(intent: Intent, onResult: (Boolean, Intent?) -> Unit) {
            pending = onResult
            startActivityForResult(intent, REQUEST_CODE)
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            if (requestCode != REQUEST_CODE) return
            // Cleared before invoking, so the callback can start a new request without having its
            // own callback wiped.
            val onResult = pending
            pending = null
            onResult?.invoke(resultCode == Activity.RESULT_OK, data)
        }
    }

    companion object {
        private const val TAG = "picture_crop_results"
        private const val REQUEST_CODE = 0x4C2
        const val MAX_SIZE = 800
    }
}
