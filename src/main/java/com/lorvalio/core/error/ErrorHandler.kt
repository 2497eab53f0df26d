package com.lorvalio.core.error

import android.content.Context
import com.lorvalio.core.toast.ToastUtils
import retrofit2.HttpException

/**
 * Shows a failed request to the user: an HttpException with the server's error message, any
 * other error with a short generic one.
 */
object ErrorHandler {

    fun handle(context: Context, e: Throwable) {
        if (e is HttpException) {
            // A missing error body gives the generic message.
            ToastUtils.showError(context, e.response()?.errorBody())
        } else {
            ToastUtils.showError(context, ToastUtils.GENERIC_ERROR)
        }
    }
}
