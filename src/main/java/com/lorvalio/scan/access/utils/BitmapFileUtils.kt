package com.lorvalio.scan.access.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

object BitmapFileUtils {

    /** The picture at path, null when there is none. */
    fun loadBitmap(path: String): Bitmap? = if (File(path).exists()) BitmapFactory.decodeFile(path) else null

    /** Writes the bitmap as dir/name.png. */
    fun saveBitmap(bitmap: Bitmap?, dir: String, name: String) {
        // A null bitmap writes nothing.
        bitmap ?: return
        // Creates missing folders; an existing file of that name is overwritten.
        File(dir).mkdirs()
        // PNG is lossless, so the quality of 100 has no effect.
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Deletes the app's files folder of that name with what it holds. */
fun Context.clearCachedFile(name: String) {
    // Null when external storage is unavailable, and then nothing is deleted.
    getExternalFilesDir(name)?.deleteRecursively()
}
