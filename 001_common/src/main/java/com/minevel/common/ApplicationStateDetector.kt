/*
 * Tracks whether the app is in the foreground or the background by registering activity lifecycle
 * callbacks on the Application and keeping a stack of started activity classes. A lazily created
 * singleton is installed once with an initial state. When the stack grows from empty, any pending
 * background switch is cancelled and the state becomes FOREGROUND. When the stack empties,
 * BACKGROUND is posted on the main handler after a delay, so a quick hand-off between activities
 * causes no state change. Listeners receive state changes and every forwarded lifecycle callback,
 * and each dispatch iterates over a snapshot of the listener list.
 */
package com.minevel.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.minevel.common.MinevelUtil.Companion.cancelRunOnMainThread
import com.minevel.common.MinevelUtil.Companion.runOnMainThread
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference

/**
 * Detecting [Application] background and foreground state.
 * Need [Application] instance to register [Application.ActivityLifecycleCallbacks],
 * and we could send app backgrounds/foreground events to [Listener].
 *
 * The state might not be detected right when the callbacks are registered late,
 * so an initial [State] is specified in advance.
 */
class ApplicationStateDetector {

    companion object {

        /**
         * Delay in milliseconds between the last tracked activity stopping and the switch to
         * BACKGROUND; a start within this window cancels the switch.
         */
        private const val DELAY_HANDLE_BACKGROUND = 700L

        @Volatile private var INSTANCE: ApplicationStateDetector? = null

        @JvmStatic
        fun getInstance(): ApplicationStateDetector {
            return synchronized(ApplicationStateDetector) {
                // The lock on the companion object keeps concurrent first calls from creating two
                // instances.
                INSTANCE ?: ApplicationStateDetector().also { INSTANCE = it }
            }
        }

        @JvmStatic
        fun initialize(application: Application, initialState: State) {
            synchronized(ApplicationStateDetector) {
                // A second call with another initial state has no effect, because install returns
                // early once the installed flag is set.
                getInstance().install(application, initialState)
            }
        }

    }

    enum class State { BACKGROUND, FOREGROUND }

    /**
     * Holds null until install stores the initial state, so the state getter returns null before
     * installation.
     */
    private val stateHolder = AtomicReference<State>()
    val state: State?
        get() = stateHolder.get()

    private var listeners: MutableList<Listener> = Collections.synchronizedList(arrayListOf())
    /**
     * Runs inline on the main thread, otherwise it is posted, so hasListener called right after
     * this from another thread may still be false. A duplicate is only logged and then added
     * again, so it will be notified twice.
     */
    fun addListener(listener: Listener) {
        runOnMainThread(Runnable {
            if (listeners.contains(listener)) log("Duplicated listener: $listener")
            listeners.add(listener)
        })
    }
    fun removeListener(listener: Listener) {
        runOnMainThread(Runnable {
            listeners.remove(listener)
        })
    }
    fun hasListener(listener: Listener): Boolean {
        return listeners.contains(listener)
    }

    /**
     * Stores classes, not instances: two started instances of one class push two entries, and each
     * stop removes one of them.
     */
    private var startedActivities = ArrayDeque<Class<Activity>>()
    /**
     * Kept as a single instance so that cancelRunOnMainThread removes exactly the callback posted
     * by onActivityStopped.
     */
    private val handleBackgroundRunnable = Runnable {
        setState(State.BACKGROUND)
    }
    private var installed = false

    /**
     * getAndSet makes the read and the write one atomic step. Listeners are notified only when the
     * value actually changes, and iterating over a copy lets a listener remove itself during the
     * callback.
     */
    private fun setState(newState: State) {
        val older = stateHolder.getAndSet(newState)
        if (older != newState) {
            log("App state changed: $older -> $newState")
            listeners.toList().forEach {
                log("Firing state changed: $it")
                it.onStateChanged(older, newState)
            }
        }
    }

    /**
     * A weak reference, so the last resumed activity can still be garbage collected; it is
     * replaced on each resume and is never cleared on pause or destroy.
     */
    var latestActivity: WeakReference<Activity?>? = null
        private set

    internal fun initialize(application: Application) {
        install(application, State.BACKGROUND)
    }

    private fun install(application: Application, initialState: State) {
        if (installed) {
            log("Install and already installed: $initialState ($stateHolder)")
            return
        }
        log("Install: $initialState")
        stateHolder.set(initialState)
        // The installed flag is set only after registration, and install itself takes no lock; the
        // public initialize holds the companion lock around it.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                listeners.toList().forEach {
                    it.onActivitySaveInstanceState(activity, outState)
                }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                log("Activity created: $activity")
                listeners.toList().forEach {
                    it.onActivityCreated(activity, savedInstanceState)
                }
            }
            override fun onActivityStarted(activity: Activity) {
                val oldSize = startedActivities.size
                startedActivities.push(activity.javaClass)
                log("Activity started: $activity, $oldSize -> ${startedActivities.size}")
                // Switching from A to B gives B started (1 -> 2) before A stopped (2 -> 1), so the
                // count never reaches zero and no state change fires.
                if (oldSize == 0) {
                    cancelRunOnMainThread(handleBackgroundRunnable)
                    setState(State.FOREGROUND)
                }
                listeners.toList().forEach {
                    it.onActivityStarted(activity)
                }
            }
            override fun onActivityResumed(activity: Activity) {
                log("Activity resumed: $activity")
                latestActivity = WeakReference(activity)
                listeners.toList().forEach {
                    it.onActivityResumed(activity)
                }
            }
            override fun onActivityPaused(activity: Activity) {
                log("Activity paused: $activity")
                listeners.toList().forEach {
                    it.onActivityPaused(activity)
                }
            }
            override fun onActivityStopped(activity: Activity) {
                val oldSize = startedActivities.size
                val removed = startedActivities.remove(activity.javaClass)
                // A stop for a class that is not in the stack, such as one started before install,
                // is ignored but still forwarded to listeners.
                if (!removed) {
                    log("Activity stopped (ignore): $activity")
                } else {
                    log("Activity stopped: $activity, $oldSize -> ${startedActivities.size}")
                    if (startedActivities.size == 0) {
                        // If another activity starts within the delay, the oldSize == 0 branch in
                        // onActivityStarted cancels this pending runnable.
                        runOnMainThread(DELAY_HANDLE_BACKGROUND, handleBackgroundRunnable)
                    }
                }
                listeners.toList().forEach {
                    it.onActivityStopped(activity)
                }
            }
            override fun onActivityDestroyed(activity: Activity) {
                log("Activity destroyed: $activity")
                listeners.toList().forEach {
                    it.onActivityDestroyed(activity)
                }
            }
        })
        installed = true
    }

    // Logging is disabled.
    private fun log(msg: String) {}

    /**
     * Open base class with no-op defaults, so a subclass overrides only the callbacks it needs.
     */
    open class Listener: Application.ActivityLifecycleCallbacks {
        open fun onStateChanged(oldState: State, newState: State) {}
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

}
