/*
 * Collects a real name and ID card number in a dialog and saves them through MemberApi. A combined
 * text-change stream copies both inputs into fields as the user types. The confirm button
 * validates those fields and posts them as JSON from a coroutine. Success runs successListener and
 * closes the dialog, while the cancel button and a system cancel both run cancelListener and close
 * it.
 */
package com.lorvalio.scan.access.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.BaseDialogFragment
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.rx.RxTextView
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.JsonUtils2
import com.lorvalio.core.util.PlateNumberValidator
import com.lorvalio.core.util.RequestBodies
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import retrofit2.HttpException

class UserInfoInputDialog : BaseDialogFragment() {
    // Invoked after the user info was saved successfully
    var successListener: (() -> Unit)? = null

    /**
     * Latest text of the two inputs, written by the combined stream and read only when confirm is
     * pressed.
     */
    private var name: String = ""
    private var cardNo: String = ""

    override fun getLayoutRes(): Int  = R.layout.dialog_user_info_input

    override fun initViewCreated(savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.cancel_btn).also {
            AutoDisposeUtil.clicks(it, AutoDisposeUtil.scopeProvider(this)).subscribe {
                cancelListener?.invoke()
                dismiss()
            }
        }

        requireView().findViewById<TextView>(R.id.confirm_btn).also {
            AutoDisposeUtil.clicks(it, AutoDisposeUtil.scopeProvider(this)).subscribe {
                submitUserInfo()
            }
        }

        // combineLatest writes both fields only after each input stream has emitted at least once,
        // so until then they keep their empty defaults.
        requireView().findViewById<EditText>(R.id.real_name_input).also { realNameEt ->
            requireView().findViewById<EditText>(R.id.id_no_input).also {  idCardNoEt->
                Observable.combineLatest(RxTextView.textChanges(realNameEt), RxTextView.textChanges(idCardNoEt), BiFunction<CharSequence, CharSequence, Unit> { name, cardNo ->
                    this.name = name.toString()
                    this.cardNo = cardNo.toString()
                }).`as`(AutoDisposeUtil.scopeProvider(this))
                    .subscribe()
            }
        }

    }

    private fun submitUserInfo() {
        // Checks run in order, name then card number, and the first failure shows a toast and
        // returns before any request is built.
        if (!PlateNumberValidator.isValidName(name)) {
            context?.let { ToastUtils.showToast(it,"姓名不合法") }
            return
        }

        if (!PlateNumberValidator.isValidIdCard(cardNo)) {
            context?.let { ToastUtils.showToast(it,"身份证号码不合法") }
            return
        }

        val reqBody = RequestBodies.toRequestBody(JsonUtils2.json().stringify(JsonUtils2.mapSerializer(), mapOf("name" to name ,"cardNo" to cardNo)))

        CoroutineLauncher.launch(this){
            try {
                MemberApi.saveUserInfo(reqBody).also {
                    // Only a status of exactly 200 counts as success; any other code, including
                    // other 2xx values, shows the error body and leaves the dialog open.
                    if (it.code() == 200) {
                        successListener?.invoke()
                        dismiss()
                    } else {
                        context?.let { ctx -> ToastUtils.showError(ctx, it.errorBody()) }
                    }
                }
            }catch (e: Exception){
                // Thrown failures go to ErrorHandler; if the fragment has lost its context by
                // then, nothing is shown.
                if (e is HttpException) context?.let { ErrorHandler.handle(it, e) } else context?.let { ErrorHandler.handle(it, e) }
            }
        }
    }

    /**
     * A back press or outside touch is handled like the cancel button.
     */
    override fun onCancel(dialog: DialogInterface) {
        cancelListener?.invoke()
        dismiss()
    }

}
