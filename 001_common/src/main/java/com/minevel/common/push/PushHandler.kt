package com.minevel.common.push

import android.content.Context
import java.util.Collections

/**
 * The push message handler for supported push services
 */
internal interface PushHandler {

    /**
     * Used as the key of pushHandlers.
     */
    enum class PushService {
        Firebase
    }

    companion object {

        /**
         * Shared by all threads, so access goes through a synchronized map; iterating it still
         * requires holding the map's lock. Each service maps to at most one handler.
         */
        val pushHandlers: MutableMap<PushService, PushHandler> =
            Collections.synchronizedMap(mutableMapOf())

        /**
         * The action used by send push message data
         */
        const val ACTION_RECEIVE_MESSAGE = "com.minevel.common.push.PushHandler_RECEIVE_MESSAGE"

        /**
         * The action used by send on device token updated
         */
        const val ACTION_DEVICE_TOKEN_UPDATED =
            "com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED"

        /**
         * The key for distinguishing the push service
         */
        const val EXTRA_PUSH_SERVICE = "push_service"

        /**
         * The key for put the push message payload data
         */
        const val EXTRA_MESSAGE_DATA = "message_data"

        /**
         * The key for put the push token
         */
        const val EXTRA_TOKEN = "token"


    }

    /**
     * The context for initial the push message handler
     */
    fun initialize(context: Context)

    /**
     * Translate the push message into key-value data
     */
    fun translateMessage(message: Any?): Map<String, String>?

    /**
     * Get current push token
     */
    fun getToken(params: Map<String, String>?): String?

    /**
     * Process the remote push message
     */
    fun handleRemoteMessage(message: Any?): Boolean
}
