/*
 * Holds geofence settings decoded from a remote-config JSON string and can encode them back.
 * fromJSON reads flushInterval and flushAmount from the top level and the other fields from a
 * nested "android" object. Negative or absent values are replaced by the CommonConstants defaults.
 * toJson writes the same key layout that fromJSON reads.
 */
package com.minevel.common.remoteconfig

import com.minevel.common.CommonConstants.Companion.GEOFENCE_DEFAULT_ACCURACY
import com.minevel.common.CommonConstants.Companion.GEOFENCE_DEFAULT_ACCURACY_RATIO
import com.minevel.common.CommonConstants.Companion.GEOFENCE_DEFAULT_EXPIRATION_WINDOW_SECONDS
import com.minevel.common.CommonConstants.Companion.GEOFENCE_DEFAULT_FLUSH_AMOUNT
import com.minevel.common.CommonConstants.Companion.GEOFENCE_DEFAULT_FLUSH_INTERVAL_SECONDS
import com.minevel.common.CommonConstants.Companion.GEOFENCE_DEFAULT_QUERY_INITIAL_LOCATION
import com.minevel.common.MinevelLogger
import org.json.JSONObject

internal data class GeofenceConfig(
    val accuracy: Int = GEOFENCE_DEFAULT_ACCURACY,
    val accuracyRatio: Double = GEOFENCE_DEFAULT_ACCURACY_RATIO,
    val expirationWindowSeconds: Long = GEOFENCE_DEFAULT_EXPIRATION_WINDOW_SECONDS,
    val queryInitialLocation: Boolean = GEOFENCE_DEFAULT_QUERY_INITIAL_LOCATION,
    val flushIntervalSeconds: Long = GEOFENCE_DEFAULT_FLUSH_INTERVAL_SECONDS,
    val flushAmount: Int = GEOFENCE_DEFAULT_FLUSH_AMOUNT
) {
    /**
     * JSON keys drop the Seconds suffix, so expirationWindowSeconds becomes "expirationWindow" and
     * flushIntervalSeconds becomes "flushInterval".
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put(
                "android", JSONObject()
                    .put("accuracy", accuracy)
                    .put("accuracyRatio", accuracyRatio)
                    .put("expirationWindow", expirationWindowSeconds)
                    .put("queryInitialLocation", queryInitialLocation)
            )
            .put("flushInterval", flushIntervalSeconds)
            .put("flushAmount", flushAmount)
    }

    companion object {
        fun fromJSON(rawJson: String?): GeofenceConfig? {
            // Null or empty input returns null, not a default config.
            if (rawJson.isNullOrEmpty()) return null
            try {
                val json = JSONObject(rawJson)
                // Only negative values revert to the default, so a flushInterval of -5 becomes the
                // default while 0 is kept. A missing or non-numeric value also gets the default.
                val flushIntervalSeconds = json.optLong("flushInterval", GEOFENCE_DEFAULT_FLUSH_INTERVAL_SECONDS).let { value ->
                    if (value >= 0) value else GEOFENCE_DEFAULT_FLUSH_INTERVAL_SECONDS
                }
                val flushAmount = json.optInt("flushAmount", GEOFENCE_DEFAULT_FLUSH_AMOUNT).let { value ->
                    if (value >= 0) value else GEOFENCE_DEFAULT_FLUSH_AMOUNT
                }
                // When "android" is absent or not an object, this is null and the fallback below
                // builds a config from the two flush values alone.
                val config = json.optJSONObject("android")?.let {
                    val accuracy = it.optInt("accuracy", GEOFENCE_DEFAULT_ACCURACY).let { value ->
                        if (value >= 0) value else GEOFENCE_DEFAULT_ACCURACY
                    }
                    val accuracyRatio = it.optDouble("accuracyRatio", GEOFENCE_DEFAULT_ACCURACY_RATIO).let { value ->
                        if (value >= 0.0) value else GEOFENCE_DEFAULT_ACCURACY_RATIO
                    }
                    val expirationWindowSeconds = it.optLong("expirationWindow", GEOFENCE_DEFAULT_EXPIRATION_WINDOW_SECONDS).let { value ->
                        if (value >= 0L) value else GEOFENCE_DEFAULT_EXPIRATION_WINDOW_SECONDS
                    }
                    // No range check applies here; a missing or non-boolean value yields the
                    // default.
                    val queryInitialLocation = it.optBoolean("queryInitialLocation", GEOFENCE_DEFAULT_QUERY_INITIAL_LOCATION)
                    // Arguments are positional, so their order must match the constructor's
                    // parameter order.
                    GeofenceConfig(accuracy, accuracyRatio, expirationWindowSeconds, queryInitialLocation, flushIntervalSeconds, flushAmount)
                }
                return config ?: GeofenceConfig(flushIntervalSeconds = flushIntervalSeconds, flushAmount = flushAmount)
            } catch (e: Throwable) {
                MinevelLogger.Loggers.d(e, "parse geofence config failed: %s", rawJson)
            }
            return null
        }
    }
}
