/*
 * Checks that CoreSdkManager queues events while no core SDK is set and replays them in order. It
 * also checks that SDK failures are only logged and how the geofence config is read, falling back
 * to defaults.
 */
package com.minevel.common

import android.util.Log
import com.minevel.common.remoteconfig.GeofenceConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CoreSdkManagerTest {

    /**
     * A fake core SDK with a fixed geofence JSON that records each call, or throws the given
     * failure.
     */
    private class RecordingCoreSdk(
        override val geofenceConfig: String? = null,
        private val failure: RuntimeException? = null
    ) : ICoreSdk {
        val calls = mutableListOf<String>()

        override fun logEvent(eventName: String, parameters: String?) {
            failure?.let { throw it }
            calls += "$eventName $parameters"
        }

        override fun logEventWithValueToSum(eventName: String, parameters: String?, valueToSum: Double, valueToSumCurrency: String?) {
            failure?.let { throw it }
            calls += "$eventName $parameters $valueToSum $valueToSumCurrency"
        }

        override fun flush() {
            failure?.let { throw it }
            calls += "flush"
        }
    }

    /**
     * The manager is a shared singleton, so each test first resets it with updateCoreSdk(null).
     */
    private val manager = CoreSdkManager.get()

    @Test
    fun eventsLoggedBeforeTheCoreSdkAreSentInOrderOnceItIsSet() {
        manager.updateCoreSdk(null)
        // With no core SDK, events are kept instead of dropped.
        manager.logEvent("first")
        manager.logEvent("buy", JSONObject().put("k", 1), 2.0, "USD")
        val sdk = RecordingCoreSdk()
        // Setting the SDK replays the kept events in the order they were logged, before any later
        // call.
        manager.updateCoreSdk(sdk)
        manager.logEvent("after")
        manager.flush()
        assertEquals(listOf("first null", "buy {\"k\":1} 2.0 USD", "after null", "flush"), sdk.calls)

        manager.updateCoreSdk(RecordingCoreSdk())
        // The first SDK gets nothing more once it is replaced, and the kept events are not
        // replayed a second time.
        assertEquals(4, sdk.calls.size)
    }

    @Test
    fun aThrowingCoreSdkNeverReachesTheCaller() {
        manager.updateCoreSdk(null)
        // Logged with no SDK, this event is kept and a WARN is written.
        manager.logEvent("kept")
        // The kept event is replayed into a throwing SDK. Its failure is logged with null value
        // and currency.
        manager.updateCoreSdk(RecordingCoreSdk(failure = IllegalStateException("down")))
        manager.logEvent("buy", null, 1.0, null)
        manager.flush()
        val logs = ShadowLog.getLogsForTag("Minevel")
        assertTrue(logs.any { it.type == Log.WARN && it.msg == "core sdk is not ready" })
        val messages = logs.map { it.msg }
        assertTrue(messages.any { it.startsWith("log event failed: kept, null, null, null\njava.lang.IllegalStateException: down") })
        assertTrue(messages.any { it.startsWith("log event failed: buy, null, 1.0, null") })
        // Flush failures are logged under their own message.
        assertTrue(messages.any { it.startsWith("flush failed") })
    }

    @Test
    fun geofenceConfigComesFromTheCoreSdkOrDefaults() {
        manager.updateCoreSdk(null)
        // With no SDK, with no config, or with config that is not valid JSON, the result is a
        // default GeofenceConfig.
        assertEquals(GeofenceConfig(), manager.getGeofenceConfig())
        manager.updateCoreSdk(RecordingCoreSdk())
        assertEquals(GeofenceConfig(), manager.getGeofenceConfig())
        manager.updateCoreSdk(RecordingCoreSdk("{bad"))
        assertEquals(GeofenceConfig(), manager.getGeofenceConfig())
        // flushAmount is read from the top level and accuracy from inside "android"; other fields
        // keep their defaults.
        manager.updateCoreSdk(RecordingCoreSdk("""{"flushAmount":7,"android":{"accuracy":20}}"""))
        assertEquals(GeofenceConfig(accuracy = 20, flushAmount = 7), manager.getGeofenceConfig())
    }
}
