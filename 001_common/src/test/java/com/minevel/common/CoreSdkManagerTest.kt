/*
 * Checks that CoreSdkManager forwards events and flush to the ICoreSdk that was set, with
 * parameters as JSON text. It also checks that failures, or the absence of any core SDK, are only
 * logged.
 */
package com.minevel.common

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
     * A fake core SDK that records each call as one line, or throws the given failure on every
     * call.
     */
    private class RecordingCoreSdk(private val failure: RuntimeException? = null) : ICoreSdk {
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

    @Test
    fun callsReachTheCoreSdkWithParametersAsJson() {
        val sdk = RecordingCoreSdk()
        CoreSdkManager.get().updateCoreSdk(sdk)
        CoreSdkManager.get().logEvent("open", JSONObject().put("k", "v"))
        CoreSdkManager.get().logEvent("buy", null, 2.5, "EUR")
        // A currency without a value to sum takes the plain logEvent path, so the currency is
        // dropped and the record is "plain null".
        CoreSdkManager.get().logEvent("plain", valueToSumCurrency = "EUR")
        CoreSdkManager.get().flush()
        assertEquals(listOf("open {\"k\":\"v\"}", "buy null 2.5 EUR", "plain null", "flush"), sdk.calls)
    }

    @Test
    fun aThrowingOrMissingCoreSdkNeverReachesTheCaller() {
        // Every call into this SDK throws; the test passes as long as nothing propagates to it.
        CoreSdkManager.get().updateCoreSdk(RecordingCoreSdk(IllegalStateException("down")))
        CoreSdkManager.get().logEvent("open")
        CoreSdkManager.get().logEvent("buy", null, 1.0, null)
        CoreSdkManager.get().flush()
        CoreSdkManager.get().updateCoreSdk(null)
        CoreSdkManager.get().logEvent("open")
        CoreSdkManager.get().flush()
        val messages = ShadowLog.getLogsForTag("Minevel").map { it.msg }
        // A failure is logged as "log event failed: name, parameters, value, currency", followed
        // by the stack trace.
        assertTrue(messages.any { it.startsWith("log event failed: buy, null, 1.0, null\njava.lang.IllegalStateException: down") })
        // With the SDK cleared to null, calls are not forwarded and this message is logged
        // instead.
        assertTrue("core sdk is not ready" in messages)
    }
}
