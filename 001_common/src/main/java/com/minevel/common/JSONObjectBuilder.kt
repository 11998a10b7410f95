/*
 * Chainable wrapper over an org.json JSONObject: put rethrows any JSONException inside a
 * RuntimeException, and build returns the live object, not a copy.
 */
package com.minevel.common

import org.json.JSONException
import org.json.JSONObject

internal class JSONObjectBuilder {

    private val jsonObject = JSONObject()

    fun put(name: String, value: Any?): JSONObjectBuilder {
        try {
            jsonObject.put(name, value)
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
        return this
    }

    fun build(): JSONObject {
        return jsonObject
    }
}
