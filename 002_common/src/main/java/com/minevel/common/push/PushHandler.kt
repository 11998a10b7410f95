/*
 * Defines what a push provider must do: obtain a device token, claim and translate incoming
 * messages into string maps, and initialize with a Context. The companion holds a shared registry
 * of providers plus broadcast action and extra keys.
 */
package com.minevel.common.push

import android.content.Context
import java.util.Collections
import java.util.LinkedHashMap

internal interface PushHandler {
    /**
     * Both halves of the pair are nullable, so callers must check the token and the error
     * separately.
     */
    fun getToken(params: Map<String, String>?): Pair<String?, Throwable?>

    fun handleRemoteMessage(message: Any?): Boolean

    fun translateMessage(message: Any?): Map<String, String>?

    fun initialize(context: Context)

    enum class PushService {
        Firebase
    }

    companion object {
        const val ACTION_RECEIVE_MESSAGE = "com.minevel.common.push.PushHandler_RECEIVE_MESSAGE"
        const val ACTION_DEVICE_TOKEN_UPDATED = "com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED"
        const val EXTRA_PUSH_SERVICE = "push_service"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_MESSAGE_DATA = "message_data"

        /**
         * Single calls are locked, but iterating this map still needs a synchronized block on the
         * map itself.
         */
        val pushHandlers: MutableMap<PushService, PushHandler> = Collections.synchronizedMap(LinkedHashMap())
    }
}
