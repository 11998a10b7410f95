/*
 * Wraps an org.json JSONArray in a chainable builder: each put delegates to the array, rethrows
 * any JSONException wrapped in a RuntimeException and returns the builder, and build hands back
 * the array.
 */
package com.minevel.common

import org.json.JSONArray
import org.json.JSONException

internal class JSONArrayBuilder {

    private val jsonArray = JSONArray()

    fun put(value: Any?): JSONArrayBuilder {
        try {
            jsonArray.put(value)
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
        return this
    }

    /**
     * An index past the end pads the gap with nulls, so put(3, x) on an empty array gives [null,
     * null, null, x].
     */
    fun put(index: Int, value: Any?): JSONArrayBuilder {
        try {
            jsonArray.put(index, value)
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
        return this
    }

    fun put(value: Int): JSONArrayBuilder {
        try {
            jsonArray.put(value)
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
        return this
    }

    /**
     * NaN or infinite values are rejected by JSONArray and surface here as RuntimeException.
     */
    fun put(value: Double): JSONArrayBuilder {
        try {
            jsonArray.put(value)
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
        return this
    }

    fun put(value: Long): JSONArrayBuilder {
        try {
            jsonArray.put(value)
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
        return this
    }

    fun put(index: Int, value: Int): JSONArrayBuilder {
        try {
            jsonArray.put(index, value)
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
        return this
    }

    fun put(index: Int, value: Double): JSONArrayBuilder {
        try {
            jsonArray.put(index, value)
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
        return this
    }

    fun put(index: Int, value: Long): JSONArrayBuilder {
        try {
            jsonArray.put(index, value)
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
        return this
    }

    /**
     * Returns the live array rather than a copy, so later puts on this builder still change it.
     */
    fun build(): JSONArray {
        return jsonArray
    }
}
