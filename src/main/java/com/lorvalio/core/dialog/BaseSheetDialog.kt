package com.lorvalio.core.dialog

import android.view.Gravity
import android.view.ViewGroup
import androidx.fragment.app.BaseDialogFragment

/**
 * A dialog that sits at the bottom of the screen, full width.
 */
abstract class BaseSheetDialog : BaseDialogFragment() {

    override fun getSize(): Pair<Int, Int>? = Pair(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun onStart() {
        super.onStart()
        // After super.onStart, which showed the window and sized it from getSize.
        dialog?.window?.setGravity(Gravity.BOTTOM)
    }
}
