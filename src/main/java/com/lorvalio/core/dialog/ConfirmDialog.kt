package com.lorvalio.core.dialog

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.BaseDialogFragment
import androidx.fragment.app.FragmentManager
import com.lorvalio.core.R

/**
 * Asks one yes/no question; confirmed tells which button closed it.
 */
class ConfirmDialog : BaseDialogFragment() {

    var confirmed = false
        private set

    override fun getLayoutRes(): Int = R.layout.dialog_confirm

    override fun initViewCreated(savedInstanceState: Bundle?) {
        // The message comes from arguments, so it survives the fragment being recreated.
        requireView().findViewById<TextView>(R.id.msg_text).text = arguments?.getString("msg")
        requireView().findViewById<TextView>(R.id.cancel_btn).setOnClickListener { dismiss() }
        requireView().findViewById<TextView>(R.id.confirm_btn).setOnClickListener {
            // Set before dismiss, because dismiss resumes showAndAwait.
            confirmed = true
            dismiss()
        }
    }
}

/** Shows msg in a ConfirmDialog and resumes with true when the user confirms. */
suspend fun FragmentManager.showConfirmDialog(tag: String, msg: String): Boolean {
    val dialog = ConfirmDialog()
    dialog.arguments = Bundle().apply { putString("msg", msg) }
    dialog.showAndAwait(this, tag)
    // False for every way of closing except the confirm button.
    return dialog.confirmed
}
