/*
 * Forwards analytics events, flushes and geofence config requests to a core SDK that can be set or
 * cleared at any time. Events logged while no SDK is set are kept in an in-memory list and
 * replayed in their original order once updateCoreSdk supplies one. Failures from the core SDK are
 * caught and logged, so callers never see its exceptions.
 */
package com.minevel.common

import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.remoteconfig.GeofenceConfig
import org.json.JSONObject

internal class CoreSdkManager {
    companion object {
        @Synchronized
        fun get() = instance

        /**
         * Created eagerly with the companion, so get() always returns this same single instance.
         */
        private val instance = CoreSdkManager()
    }

    private var _coreSdk: ICoreSdk? = null
    /**
     * Each read while no SDK is set logs a warning, so operations that would be no-ops still leave
     * a trace.
     */
    private val coreSdk: ICoreSdk?
        get() {
            if (_coreSdk == null) Loggers.w("core sdk is not ready")
            return _coreSdk
        }

    fun updateCoreSdk(coreSdk: ICoreSdk?) {
        Loggers.d("core sdk: %s", coreSdk)
        _coreSdk = coreSdk

        // Replay runs on the main thread, the only thread that touches logEventCache, and empties
        // the cache afterwards; while no core SDK is set, the cache is kept.
        MinevelUtil.runOnMainThread {
            // Reads the backing field so this check does not log the not-ready warning. A null
            // update leaves any cached events in place.
            if (_coreSdk != null && logEventCache.isNotEmpty()) {
                logEventCache.forEach {
                    internalLogEvent(it.eventName, it.parameters, it.valueToSum, it.valueToSumCurrency)
                }
                logEventCache.clear()
            }
        }
    }

    fun logEvent(eventName: String, parameters: JSONObject? = null, valueToSum: Double? = null, valueToSumCurrency: String? = null) {
        MinevelUtil.runOnMainThread {
            // The cache-or-send choice is made inside the main-thread block, so it sees the SDK as
            // set at that moment rather than at call time.
            if (coreSdk == null) {
                Loggers.d("log event but core sdk is not ready: %s, %s, %s, %s", eventName, parameters, valueToSum, valueToSumCurrency)
                logEventCache.add(LogEventData(eventName, parameters, valueToSum, valueToSumCurrency))
            } else {
                internalLogEvent(eventName, parameters, valueToSum, valueToSumCurrency)
            }
        }
    }

    fun flush() {
        MinevelUtil.runOnMainThread {
            try {
                coreSdk?.flush()
            } catch (t: Throwable) {
                Loggers.d(t, "flush failed")
            }
        }
    }

    fun getGeofenceConfig(): GeofenceConfig {
        return try {
            // Falls back to a default GeofenceConfig when the core SDK's data yields null or
            // parsing throws; unlike the other calls, this one is not posted to the main thread.
            GeofenceConfig.fromJSON(coreSdk?.geofenceConfig) ?: GeofenceConfig()
        } catch (t: Throwable) {
            Loggers.d(t, "get geofence config failed")
            GeofenceConfig()
        }
    }

    private fun internalLogEvent(eventName: String, parameters: JSONObject? = null, valueToSum: Double? = null, valueToSumCurrency: String? = null) {
        try {
            // The presence of valueToSum selects the SDK method, and parameters are passed as
            // their JSON string or null.
            if (valueToSum == null) {
                coreSdk?.logEvent(eventName, parameters?.toString())
            } else {
                coreSdk?.logEventWithValueToSum(eventName, parameters?.toString(), valueToSum, valueToSumCurrency)
            }
        } catch (t: Throwable) {
            Loggers.d(t, "log event failed: %s, %s, %s, %s", eventName, parameters, valueToSum, valueToSumCurrency)
        }
    }

    private val logEventCache = mutableListOf<LogEventData>()

    private class LogEventData(
        val eventName: String,
        val parameters: JSONObject?,
        val valueToSum: Double?,
        val valueToSumCurrency: String?
    )
}
