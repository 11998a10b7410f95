/*
 * Drives real activity lifecycles through Robolectric to check ApplicationStateDetector's
 * foreground/background tracking and its listener callbacks. The detector is a singleton that is
 * set up with initialize and read through getInstance. A started activity switches it to
 * FOREGROUND at once. Stopping only schedules the BACKGROUND switch on the main looper, so the
 * test advances that looper's clock by hand to cross the delay.
 */
package com.minevel.common

import android.app.Activity
import android.os.Looper
import com.minevel.common.ApplicationStateDetector.State
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApplicationStateDetectorTest {

    @Test
    fun foregroundOnFirstStartBackgroundOnlyAfterTheDelay() {
        ApplicationStateDetector.initialize(RuntimeEnvironment.getApplication(), State.BACKGROUND)
        val detector = ApplicationStateDetector.getInstance()
        val events = mutableListOf<String>()
        val listener = object : ApplicationStateDetector.Listener() {
            override fun onStateChanged(oldState: State, newState: State) {
                events += "$oldState>$newState"
            }

            override fun onActivityResumed(activity: Activity) {
                events += "resumed"
            }
        }
        detector.addListener(listener)
        assertTrue(detector.hasListener(listener))
        val looper = shadowOf(Looper.getMainLooper())

        // setup() drives the activity through to resumed, which yields the BACKGROUND>FOREGROUND
        // change and the first resumed event.
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(State.FOREGROUND, detector.state)
        assertSame(first.get(), detector.latestActivity?.get())
        first.pause().stop()
        // 600 ms here stays FOREGROUND, but 700 ms later switches, so the delay lies above 600 ms
        // and at most 700 ms.
        looper.idleFor(Duration.ofMillis(600))
        assertEquals(State.FOREGROUND, detector.state)

        // A start within the delay cancels the pending switch.
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(State.FOREGROUND, detector.state)
        second.pause().stop()
        looper.idleFor(Duration.ofMillis(700))
        assertEquals(State.BACKGROUND, detector.state)

        // Only two state changes appear, because the second start happens while the state is still
        // FOREGROUND. Each resume is reported, however.
        assertEquals(listOf("BACKGROUND>FOREGROUND", "resumed", "resumed", "FOREGROUND>BACKGROUND"), events)
        detector.removeListener(listener)
        assertFalse(detector.hasListener(listener))
    }
}
