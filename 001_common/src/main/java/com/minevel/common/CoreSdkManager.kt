/*
 * A process-wide holder forwards analytics events and flushes to the ICoreSdk most recently passed
 * to updateCoreSdk. Until one is set, or after null is passed, every call does nothing and the
 * coreSdk getter logs a warning. Exceptions thrown by the SDK are caught and logged at debug
 * level, so they never reach callers.
 */
package com.minevel.common

import org.json.JSONObject

class CoreSdkManager {
    private var _coreSdk: ICoreSdk? = null
    private val coreSdk: ICoreSdk?
        get() {
            if (_coreSdk == null)
                MinevelLogger.w("core sdk is not ready")
            return _coreSdk
        }

    fun updateCoreSdk(coreSdk: ICoreSdk?) {
        MinevelLogger.d("core sdk: %s", coreSdk)
        _coreSdk = coreSdk
    }

    fun logEvent(
        eventName: String,
        parameters: JSONObject? = null,
        valueToSum: Double? = null,
        valueToSumCurrency: String? = null,
    ) {
        try {
            // Without valueToSum the plain call is used and valueToSumCurrency is ignored.
            // Parameters go out as a JSON string, or as null.
            if (valueToSum == null) {
                coreSdk?.logEvent(eventName, parameters?.toString())
            } else {
                coreSdk?.logEventWithValueToSum(
                    eventName,
                    parameters?.toString(),
                    valueToSum,
                    valueToSumCurrency
                )
            }
        } catch (e: Throwable) {
            MinevelLogger.d(
                e,
                "log event failed: %s, %s, %s, %s",
                eventName,
                parameters,
                valueToSum,
                valueToSumCurrency
            )
        }
    }

    fun flush() {
        try {
            coreSdk?.flush()
        } catch (e: Throwable) {
            MinevelLogger.d(e, "flush failed")
        }
    }

    companion object {
        private val instance = CoreSdkManager()

        @Synchronized
        fun get(): CoreSdkManager = instance
    }
}
