/*
 * Forwards AndroidX lifecycle callbacks to optional lambda fields, so callers react to events by
 * assigning a lambda instead of subclassing. The init block registers the observer by launching on
 * the main dispatcher in the given scope, so registration is asynchronous and events only arrive
 * after that coroutine runs. Each handler does nothing while its field is null.
 */
package com.garsavan.ads

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.garsavan.ads.coroutines.DispatcherProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ApplicationLifecycleObserver(
    scope: CoroutineScope,
    lifecycle: Lifecycle
) : DefaultLifecycleObserver {

    var onCreateEvent: ((LifecycleOwner) -> Unit)? = null
    var onStartEvent: ((LifecycleOwner) -> Unit)? = null
    var onResumeEvent: ((LifecycleOwner) -> Unit)? = null
    var onPauseEvent: ((LifecycleOwner) -> Unit)? = null
    var onStopEvent: ((LifecycleOwner) -> Unit)? = null
    var onDestroyEvent: ((LifecycleOwner) -> Unit)? = null

    init {
        // Register on the main dispatcher
        scope.launch(DispatcherProvider().main) {
            // addObserver must run on the main thread, and a newly added observer is replayed
            // every event up to the lifecycle's current state, so onCreate can still fire for an
            // already started lifecycle.
            lifecycle.addObserver(this@ApplicationLifecycleObserver)
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        onCreateEvent?.invoke(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        onStartEvent?.invoke(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        onResumeEvent?.invoke(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        onPauseEvent?.invoke(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        onStopEvent?.invoke(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        onDestroyEvent?.invoke(owner)
    }
}
