/*
 * Tracks whether the app is in the foreground or background by counting started activities through
 * Application activity lifecycle callbacks, and forwards every lifecycle callback to registered
 * listeners. install() must run before any activity starts: it seeds the state and registers one
 * callback object, which pushes activity classes on start and removes them on stop. When the count
 * drops to zero, the switch to BACKGROUND is delayed by DELAY_HANDLE_BACKGROUND milliseconds and
 * cancelled if another activity starts in time. setState notifies listeners only when the value
 * actually changes, and callbacks iterate over snapshots of the shared synchronized listener list.
 */
package com.minevel.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference

class ApplicationStateDetector {
    enum class State {
        BACKGROUND,
        FOREGROUND,
    }

    /**
     * Set on each resume and held weakly, so it never keeps an activity alive; it is not cleared
     * when that activity is destroyed.
     */
    var latestActivity: WeakReference<Activity>? = null
        private set

    /**
     * Starts null and is seeded by install() before any callback can run, so setState always sees
     * a non-null previous state.
     */
    private val stateRef = AtomicReference<State>()
    val state: State?
        get() = stateRef.get()

    private var listeners: MutableList<Listener> = Collections.synchronizedList(ArrayList())
    /**
     * A duplicate is only logged and is still added, so a listener added twice receives every
     * callback twice until it is removed twice.
     */
    fun addListener(listener: Listener) = MinevelUtil.runOnMainThread {
        if (listeners.contains(listener)) log("Duplicated listener: $listener")
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) = MinevelUtil.runOnMainThread {
        listeners.remove(listener)
    }

    fun hasListener(listener: Listener) = listeners.contains(listener)

    private fun setState(newState: State) {
        // getAndSet reads and replaces the state in one atomic step, so the change check compares
        // against the exact value it replaced.
        val oldState = stateRef.getAndSet(newState)
        if (oldState != newState) {
            log("App state changed: $oldState -> $newState")
            // Iterating a copy lets a listener add or remove listeners from inside its callback
            // without disturbing this loop.
            for (listener in ArrayList(listeners)) {
                log("Firing state changed: $listener")
                listener.onStateChanged(oldState, newState)
            }
        }
    }

    open class Listener : Application.ActivityLifecycleCallbacks {
        open fun onStateChanged(oldState: State, newState: State) {}
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Counts started activities by class; remove() takes out one matching entry, so two started
     * instances of the same class count as two.
     */
    private var startedActivities = ArrayDeque<Class<Activity>>()
    // The background state is applied after a delay, which is cancelled when another activity starts,
    // so that switching between activities doesn't toggle the state.
    private val handleBackgroundRunnable = Runnable { setState(State.BACKGROUND) }

    private var installed = false

    private fun install(application: Application, initialState: State) {
        // The install is done only once, and later calls, including one from the internal
        // initialize, keep the first initial state.
        if (installed) {
            log("Install and already installed: $initialState ($stateRef)")
            return
        }
        log("Install: $initialState")
        stateRef.set(initialState)
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                for (listener in ArrayList(listeners)) listener.onActivitySaveInstanceState(activity, outState)
            }

            override fun onActivityCreated(
                activity: Activity,
                savedInstanceState: Bundle?
            ) {
                log("Activity created: $activity")
                for (listener in ArrayList(listeners)) listener.onActivityCreated(activity, savedInstanceState)
            }

            override fun onActivityStarted(activity: Activity) {
                val oldSize = startedActivities.size
                startedActivities.push(activity.javaClass)
                log("Activity started: $activity, $oldSize -> ${startedActivities.size}")
                // For example, if A starts (0 -> 1), B starts (1 -> 2), A stops (2 -> 1) and B
                // stops (1 -> 0), the background runnable is scheduled. If C starts within 700 ms,
                // this branch cancels it, and setState(FOREGROUND) does nothing because the state
                // never changed.
                if (oldSize == 0) {
                    MinevelUtil.cancelRunOnMainThread(handleBackgroundRunnable)
                    setState(State.FOREGROUND)
                }
                for (listener in ArrayList(listeners)) listener.onActivityStarted(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                log("Activity resumed: $activity")
                latestActivity = WeakReference(activity)
                for (listener in ArrayList(listeners)) listener.onActivityResumed(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                log("Activity paused: $activity")
                for (listener in ArrayList(listeners)) listener.onActivityPaused(activity)
            }

            override fun onActivityStopped(activity: Activity) {
                val oldSize = startedActivities.size
                // A stop for a class that was never pushed, such as one started before install,
                // leaves the count untouched and schedules nothing.
                if (startedActivities.remove(activity.javaClass)) {
                    log("Activity stopped: $activity, $oldSize -> ${startedActivities.size}")
                    if (startedActivities.isEmpty()) MinevelUtil.runOnMainThread(
                        DELAY_HANDLE_BACKGROUND,
                        handleBackgroundRunnable
                    )
                } else {
                    log("Activity stopped (ignore): $activity")
                }
                for (listener in ArrayList(listeners)) listener.onActivityStopped(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                log("Activity destroyed: $activity")
                for (listener in ArrayList(listeners)) listener.onActivityDestroyed(activity)
            }
        })
        installed = true
    }

    private fun log(msg: String) { // debug logging is disabled
    }

    /**
     * Defaults the initial state to BACKGROUND until an activity start moves it to FOREGROUND.
     */
    internal fun initialize(application: Application) = install(application, State.BACKGROUND)

    companion object {
        // Delay in milliseconds before the background state is applied after the last activity
        // stops.
        private const val DELAY_HANDLE_BACKGROUND = 700L

        @Volatile
        private var detector: ApplicationStateDetector? = null

        @JvmStatic
        fun getInstance(): ApplicationStateDetector = synchronized(this) { detector ?: ApplicationStateDetector().also { detector = it } }

        // this should be called in Application onCreate() to ensure installation is before any Activity onStart() - otherwise App State would have Bug
        @JvmStatic
        fun initialize(application: Application, initialState: State) = synchronized(this) {
            getInstance().install(application, initialState)
        }
    }
}
