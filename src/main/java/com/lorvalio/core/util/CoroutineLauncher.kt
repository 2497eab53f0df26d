/*
 * Runs a block on the main dispatcher, tied to a lifecycle. An observer cancels the job at
 * ON_DESTROY, and the observer is removed once the job completes.
 */
package com.lorvalio.core.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Coroutines on the main thread that are cancelled when their owner is destroyed.
 */
object CoroutineLauncher {

    fun launch(owner: LifecycleOwner, block: suspend CoroutineScope.() -> Unit): Job {
        if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
            // An owner that is already destroyed gets a cancelled Job, and the block never runs.
            return Job().apply { cancel() }
        }
        val job = CoroutineScope(Dispatchers.Main).launch(block = block)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) job.cancel()
        }
        owner.lifecycle.addObserver(observer)
        // Removes the observer when the block ends on its own, so the lifecycle keeps no stale
        // observer.
        job.invokeOnCompletion { owner.lifecycle.removeObserver(observer) }
        return job
    }
}
