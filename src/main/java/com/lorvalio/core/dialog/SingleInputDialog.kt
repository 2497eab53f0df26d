/*
 * Shows a single text field in a dialog and returns its text through confirmListener when
 * confirmed. Options come from arguments and are applied once the view exists. The field's latest
 * text is mirrored into inputText by a lifecycle-scoped text-change stream, and the confirm button
 * reads that copy. Cancelling by button or by dismissal calls cancelListener.
 */
package com.lorvalio.core.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.BaseDialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.lorvalio.core.R
import com.lorvalio.core.toast.showToast
import com.lorvalio.core.rx.RxTextView
import com.lorvalio.core.util.AutoDisposeUtil

class SingleInputDialog : BaseDialogFragment() {

    var confirmListener: ((data: String) -> Unit)? = null

    /**
     * Holds the last text seen from the field. It starts empty, so confirming before typing shows
     * the empty-content toast.
     */
    private var inputText = ""

    override fun getLayoutRes(): Int = R.layout.dialog_single_input

    override fun initViewCreated(savedInstanceState: Bundle?) {
        super.initViewCreated(savedInstanceState)

        // Hint, length and password settings apply only when arguments are set. With null
        // arguments the layout's own values stay, and the defaults here are never reached.
        arguments?.let {
            val hintText = it.getString("hintText") ?: "请输入信息..."
            requireView().findViewById<TextInputLayout>(R.id.msg_text_input_layout).hint = hintText
            requireView().findViewById<AppCompatEditText>(R.id.msg_text_input).hint = hintText

            // maxLength drives both the counter and a LengthFilter that truncates further input.
            // For example, with the default 12, a pasted 15-character string keeps only its first
            // 12 characters.
            val maxLength = it.getInt("maxLength", 12)
            requireView().findViewById<TextInputLayout>(R.id.msg_text_input_layout).counterMaxLength = maxLength
            requireView().findViewById<AppCompatEditText>(R.id.msg_text_input).filters = arrayOf(InputFilter.LengthFilter(maxLength))

            val isPwdInput = it.getBoolean("pwdInput", false)
            if (isPwdInput) {
                // Password mode also restricts input to digits.
                requireView().findViewById<AppCompatEditText>(R.id.msg_text_input).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            }
        }

        AutoDisposeUtil.clicks(requireView().findViewById<TextView>(R.id.cancel_btn),
                AutoDisposeUtil.scopeProvider(this))
                .subscribe {
                    cancelListener?.invoke()
                    dismiss()
                }

        AutoDisposeUtil.clicks(requireView().findViewById<TextView>(R.id.confirm_btn),
                AutoDisposeUtil.scopeProvider(this))
                .subscribe {
                    // Only the empty string is rejected; text made only of spaces passes.
                    if (inputText.isNotEmpty()) {
                        confirmListener?.invoke(inputText)
                        dismiss()
                    } else {
                        context?.showToast("内容不能为空")
                    }
                }

        RxTextView.textChanges(requireView().findViewById<AppCompatEditText>(R.id.msg_text_input))
                .`as`(AutoDisposeUtil.scopeProvider(this))
                .subscribe {
                    inputText = it.toString()
                }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelListener?.invoke()
    }
}
