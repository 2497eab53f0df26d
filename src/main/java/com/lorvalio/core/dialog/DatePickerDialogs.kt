/*
 * Shows a date picker from a suspend call. pickDate builds a DatePickerFragment, waits until the
 * fragment is dismissed, and then resumes with the day that the picker's listener kept.
 */
package com.lorvalio.core.dialog

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.text.format.DateUtils
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Calendar
import kotlin.coroutines.resume

/**
 * Date picking from a coroutine.
 */
object DatePickerDialogs {

    /**
     * Lets the user pick a day from today to at most maxDays and validDays days ahead; resumes
     * with that day's start in ms, or 0 when the picker is closed without a choice.
     */
    suspend fun pickDate(manager: FragmentManager, maxDays: Int, validDays: Int, tag: String): Long =
        suspendCancellableCoroutine { cont ->
            val dialog = DatePickerFragment()
            // The tighter limit wins: maxDays 30 and validDays 7 give 7, so maxDate is now plus
            // 604,800,000 ms.
            dialog.daysAhead = minOf(maxDays, validDays)
            dialog.onResult = { if (cont.isActive) cont.resume(it) }
            // Cancelling the caller closes the dialog, and the isActive check above keeps that
            // later dismissal from resuming a cancelled continuation.
            cont.invokeOnCancellation { dialog.dismissAllowingStateLoss() }
            dialog.show(manager, tag)
        }

    class DatePickerFragment : DialogFragment() {
        var daysAhead = 0
        var onResult: ((Long) -> Unit)? = null
        private var picked = 0L

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val today = Calendar.getInstance()
            val dialog = DatePickerDialog(requireContext(), { _, year, month, day ->
                picked = Calendar.getInstance().apply {
                    // clear drops the current time, so the result is local midnight of the chosen
                    // day; the month is 0-based, as the picker gives it.
                    clear()
                    set(year, month, day)
                }.timeInMillis
            }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
            // This is the current moment, so no earlier day can be picked.
            dialog.datePicker.minDate = today.timeInMillis
            dialog.datePicker.maxDate = today.timeInMillis + daysAhead * DateUtils.DAY_IN_MILLIS
            return dialog
        }

        override fun onDismiss(dialog: android.content.DialogInterface) {
            super.onDismiss(dialog)
            // picked stays 0 unless the date listener ran, so closing without a choice reports 0.
            // Clearing onResult keeps the report to one call.
            onResult?.invoke(picked)
            onResult = null
        }
    }
}
