package com.minevel.common

/**
 * The core SDK that [CoreSdkManager] hands events to; the library's caller implements it and sets
 * it with [CoreSdkManager.updateCoreSdk]. Parameters arrive as JSON text.
 */
interface ICoreSdk {
    /**
     * The geofence settings as JSON text, read by [CoreSdkManager.getGeofenceConfig].
     */
    val geofenceConfig: String?

    fun logEvent(eventName: String, parameters: String?)

    fun logEventWithValueToSum(
        eventName: String,
        parameters: String?,
        valueToSum: Double,
        valueToSumCurrency: String?
    )

    fun flush()
}
