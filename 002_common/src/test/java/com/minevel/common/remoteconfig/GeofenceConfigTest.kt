/*
 * Checks how GeofenceConfig.fromJSON reads remote geofence settings: flushInterval and flushAmount
 * at the top level, and accuracy, accuracyRatio, expirationWindow and queryInitialLocation inside
 * an android object. Negative numbers fall back to the no-argument defaults while zero is kept.
 * Unreadable or absent input yields null. toJson must produce JSON that fromJSON turns back into
 * an equal config.
 */
package com.minevel.common.remoteconfig

import com.minevel.common.CommonConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Robolectric supplies a working org.json and captures android.util.Log output in ShadowLog, which
 * the bad-JSON test reads.
 */
@RunWith(RobolectricTestRunner::class)
class GeofenceConfigTest {

    @Test
    fun negativeValuesFallBackAndZeroIsKept() {
        val json = """{"flushInterval":-5,"flushAmount":0,
            "android":{"accuracy":-1,"accuracyRatio":-0.1,"expirationWindow":0,"queryInitialLocation":false}}"""
        val defaults = GeofenceConfig()
        // The positional order is accuracy, accuracyRatio, expirationWindow, queryInitialLocation,
        // flushIntervalSeconds, flushAmount. So -1, -0.1 and -5 come back as defaults, and both
        // zeros stay.
        assertEquals(
            GeofenceConfig(defaults.accuracy, defaults.accuracyRatio, 0, false, defaults.flushIntervalSeconds, 0),
            GeofenceConfig.fromJSON(json)
        )
        assertEquals(
            GeofenceConfig(
                CommonConstants.GEOFENCE_DEFAULT_ACCURACY,
                CommonConstants.GEOFENCE_DEFAULT_ACCURACY_RATIO,
                CommonConstants.GEOFENCE_DEFAULT_EXPIRATION_WINDOW_SECONDS,
                CommonConstants.GEOFENCE_DEFAULT_QUERY_INITIAL_LOCATION,
                CommonConstants.GEOFENCE_DEFAULT_FLUSH_INTERVAL_SECONDS,
                CommonConstants.GEOFENCE_DEFAULT_FLUSH_AMOUNT
            ),
            defaults
        )
    }

    @Test
    fun aMissingAndroidObjectKeepsDefaultsAndBadJsonGivesNull() {
        assertEquals(GeofenceConfig(flushIntervalSeconds = 60, flushAmount = 7), GeofenceConfig.fromJSON("""{"flushInterval":60,"flushAmount":7}"""))
        assertNull(GeofenceConfig.fromJSON("{bad"))
        assertNull(GeofenceConfig.fromJSON(""))
        assertNull(GeofenceConfig.fromJSON(null))
        // single() fails unless exactly one entry exists, so the empty and null inputs must return
        // null without logging under this tag.
        assertTrue(ShadowLog.getLogsForTag("Minevel").single().msg.startsWith("parse geofence config failed: {bad\norg.json.JSONException"))
    }

    @Test
    fun toJsonReadsBackTheSame() {
        val config = GeofenceConfig(10, 0.25, 30, false, 90, 5)
        assertEquals(config, GeofenceConfig.fromJSON(config.toJson().toString()))
        assertEquals(30, config.toJson().getJSONObject("android").getLong("expirationWindow"))
    }
}
