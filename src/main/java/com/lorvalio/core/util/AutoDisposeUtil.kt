package com.lorvalio.core.util

import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.jakewharton.rxbinding3.view.clicks
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.AutoDisposeConverter
import com.uber.autodispose.ObservableSubscribeProxy
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * RxJava 2 subscriptions bound to a lifecycle: they end when the owner reaches the event that
 * mirrors the one they started in.
 */
object AutoDisposeUtil {

    /** Presses closer together than this count once in throttleClicks. */
    const val THROTTLE_MS = 500L

    /**
     * Ends at the mirror of the state at subscription: subscribed in onCreate, it ends on
     * ON_DESTROY; in onResume, it ends on ON_PAUSE.
     */
    fun <T> scopeProvider(owner: LifecycleOwner): AutoDisposeConverter<T> =
        AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner))

    /**
     * Every press passes here. In throttleClicks, presses at 0, 300 and 600 ms let through 0 and
     * 600.
     */
    fun clicks(view: View, converter: AutoDisposeConverter<Unit>): ObservableSubscribeProxy<Unit> =
        view.clicks().`as`(converter)

    /** Clicks, of which only the first in each THROTTLE_MS window passes. */
    fun throttleClicks(view: View, converter: AutoDisposeConverter<Unit>): ObservableSubscribeProxy<Unit> =
        view.clicks().throttleFirst(THROTTLE_MS, TimeUnit.MILLISECONDS).`as`(converter)
}

/** Subscribes on the io scheduler and observes on the main thread. */
fun <T> Observable<T>.applySchedulers(): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
