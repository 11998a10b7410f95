package com.minevel.common.remoteconfig

import com.minevel.common.MinevelLogger
import org.json.JSONObject

internal data class GeofenceConfig(
    val accuracy: Int = 101,
    val accuracyRatio: Double = 0.5,
    val expirationWindowSeconds: Long = 43200, // 12 hours
    val queryInitialLocation: Boolean = true,
    val flushIntervalSeconds: Long = 43200, // 12 hours
    val flushAmount: Int = 50
) {
    /**
     * Android-specific fields nest under "android" while the flush fields stay top level, the same
     * shape fromJSON reads back.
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
            // Null or empty input gives null rather than a default config.
            if (rawJson.isNullOrEmpty()) return null
            try {
                val json = JSONObject(rawJson)
                // Negative values fall back to the default but zero is kept; for example,
                // "flushInterval": -5 gives 43200.
                val flushIntervalSeconds = json.optLong("flushInterval", 43200).let { value ->
                    if (value >= 0) value else 43200L
                }
                val flushAmount = json.optInt("flushAmount", 50).let { value ->
                    if (value >= 0) value else 50
                }
                val config = json.optJSONObject("android")?.let {
                    val accuracy = it.optInt("accuracy", 101).let { value ->
                        if (value >= 0) value else 101
                    }
                    val accuracyRatio = it.optDouble("accuracyRatio", .5).let { value ->
                        if (value >= 0.0) value else .5
                    }
                    val expirationWindowSeconds = it.optLong("expirationWindow", 43200).let { value ->
                        if (value >= 0L) value else 43200L
                    }
                    val queryInitialLocation = it.optBoolean("queryInitialLocation", true)
                    GeofenceConfig(accuracy, accuracyRatio, expirationWindowSeconds, queryInitialLocation, flushIntervalSeconds, flushAmount)
                }
                // A missing "android" object still yields a config with default Android fields and
                // the parsed flush values.
                return config ?: GeofenceConfig(flushIntervalSeconds = flushIntervalSeconds, flushAmount = flushAmount)
            } catch (e: Throwable) {
                // Malformed JSON is logged and also gives null, not defaults.
                MinevelLogger.Loggers.d(e, "parse geofence config failed: %s", rawJson)
            }
            return null
        }
    }
}
