package com.lorvalio.core.toast

import android.content.Context
import android.widget.Toast
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.ResponseBody

/**
 * Short toasts of four kinds; the kind is shown as a prefix mark so that a warning or an error
 * reads differently from a plain message.
 */
object ToastUtils {

    fun showToast(context: Context, msg: String) = show(context, msg)

    fun showInfo(context: Context, msg: String) = show(context, "ⓘ $msg")

    fun showSuccess(context: Context, msg: String) = show(context, "✓ $msg")

    fun showWarning(context: Context, msg: String) = show(context, "⚠ $msg")

    /**
     * A null message shows the generic text.
     */
    fun showError(context: Context, msg: String?) = show(context, "✗ ${msg ?: GENERIC_ERROR}")

    /** Shows the server's message from an error body, or a short generic one without it. */
    fun showError(context: Context, body: ResponseBody?) = showError(context, errorMessage(body?.string()))

    /** The "message" of a JSON error body; the generic text when there is none. */
    fun errorMessage(body: String?): String {
        val message = runCatching {
            // A null body throws at !!, and like non-JSON or a non-object, it ends as null. For
            // example, {"message":"x"} gives "x", while {"message":""} or {} gives the generic
            // text.
            Json.parseToJsonElement(body!!).jsonObject["message"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        return if (message.isNullOrBlank()) GENERIC_ERROR else message
    }

    const val GENERIC_ERROR = "请求失败,请稍后重试"

    private fun show(context: Context, text: String) {
        // The application context keeps the toast from holding on to an activity.
        Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT).show()
    }
}

fun Context.showToast(msg: String) = ToastUtils.showToast(this, msg)

fun Context.showSuccess(msg: String) = ToastUtils.showSuccess(this, msg)

fun Context.showError(msg: String) = ToastUtils.showError(this, msg)

fun Context.showError(body: ResponseBody?) = ToastUtils.showError(this, body)
