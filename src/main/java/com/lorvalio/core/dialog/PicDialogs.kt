package com.lorvalio.core.dialog

import android.net.Uri
import androidx.fragment.app.FragmentManager

/** Shows SelectPicDialog and resumes with the cropped picture, or null when none was taken. */
suspend fun showPicDialog(manager: FragmentManager, tag: String): Uri? {
    var picked: Uri? = null
    val dialog = SelectPicDialog()
    // A null result does not clear a picture picked earlier.
    dialog.resultListener = { uri -> if (uri != null) picked = uri }
    dialog.showAndAwait(manager, tag)
    // Read after showAndAwait has returned on dismissal.
    return picked
}
