/*
 * Stand-in for androidx.lifecycle.ProcessLifecycleOwner (lifecycle-process), which is served only
 * as an AAR. Its lifecycle follows the application's activities: ON_START and ON_RESUME when the
 * first one starts or resumes, ON_PAUSE and ON_STOP when the last one pauses or stops.
 */
package androidx.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap

class ProcessLifecycleOwner private constructor(private val application: Application) : LifecycleOwner {

    private val observers = ConcurrentHashMap<LifecycleObserver, LifecycleEventObserver>()
    private var state = Lifecycle.State.CREATED
    private var started = 0
    private var resumed = 0

    override val lifecycle: Lifecycle = object : Lifecycle() {
        override val currentState: State
            get() = state

        override fun addObserver(observer: LifecycleObserver) {
            // Only stores the observer. The library's registry would first send events to bring a
            // new observer up to the current state; this stub sends none.
            observers[observer] = Lifecycling.lifecycleEventObserver(observer)
        }

        override fun removeObserver(observer: LifecycleObserver) {
            observers.remove(observer)
        }
    }

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (started++ == 0) dispatch(Lifecycle.Event.ON_START)
            }

            override fun onActivityResumed(activity: Activity) {
                if (resumed++ == 0) dispatch(Lifecycle.Event.ON_RESUME)
            }

            // An activity resumed before this owner existed also counts when it pauses or stops.
            override fun onActivityPaused(activity: Activity) {
                resumed = maxOf(0, resumed - 1)
                // ON_PAUSE here, and ON_STOP below, go out at once; the library holds them back
                // for a short delay.
                if (resumed == 0) dispatch(Lifecycle.Event.ON_PAUSE)
            }

            override fun onActivityStopped(activity: Activity) {
                started = maxOf(0, started - 1)
                if (started == 0) dispatch(Lifecycle.Event.ON_STOP)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun dispatch(event: Lifecycle.Event) {
        state = event.targetState
        observers.values.forEach { it.onStateChanged(this, event) }
    }

    companion object {
        @Volatile
        private var instance: ProcessLifecycleOwner? = null

        /**
         * The owner of the running application.
         */
        @JvmStatic
        fun get(): LifecycleOwner = synchronized(this) {
            val application = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null) as Application
            instance?.takeIf { it.application === application }
                ?: ProcessLifecycleOwner(application).also { instance = it }
        }
    }
}
