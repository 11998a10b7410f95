/*
 * Compile-time geofence default values; the two 12-hour spans work out to 12 * 60 * 60 = 43200
 * seconds each.
 */
package com.minevel.common

class CommonConstants {
    companion object {
        const val GEOFENCE_DEFAULT_ACCURACY = 101
        const val GEOFENCE_DEFAULT_ACCURACY_RATIO = 0.5

        const val GEOFENCE_DEFAULT_EXPIRATION_WINDOW_SECONDS = 12 * 60 * 60L // 12 hours
        const val GEOFENCE_DEFAULT_QUERY_INITIAL_LOCATION = true

        const val GEOFENCE_DEFAULT_FLUSH_INTERVAL_SECONDS = 12 * 60 * 60L // 12 hours
        const val GEOFENCE_DEFAULT_FLUSH_AMOUNT = 50
    }
}
