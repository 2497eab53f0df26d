package com.lorvalio.core.rx

import android.widget.CompoundButton
import android.widget.TextView
import io.reactivex.Observable
import com.jakewharton.rxbinding3.widget.checkedChanges as rxCheckedChanges
import com.jakewharton.rxbinding3.widget.textChanges as rxTextChanges

/**
 * Text streams that emit the current text on subscribe, then each change.
 */
object RxTextView {

    /**
     * Must be subscribed on the main thread, as with any view listener.
     */
    fun textChanges(view: TextView): Observable<CharSequence> = view.rxTextChanges()
}

/** The checked state now, then each change. */
fun CompoundButton.checkedChanges(): Observable<Boolean> = rxCheckedChanges()
