/*
 * Keeps small typed values in shared preferences, each wrapped in a JSON string that also holds an
 * absolute expiry time in milliseconds and the simple class name of the value. A put builds this
 * wrapper and writes it under the caller's key. A typed getter reads it back through getCache,
 * which turns missing, unparseable, null-valued or expired entries into the caller's default, and
 * then checks the recorded type name against the class of the value just read. Type mismatches and
 * malformed fields come out as ClassCastException, not as the default.
 */
package com.minevel.common

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import com.minevel.common.security.SecurityUtil
import org.json.JSONException
import org.json.JSONObject

open class CacheStorage(application: Application) {

    private val sharedPreferences =
        SecurityUtil.getSharedPreferences(application, NAMESPACE, Context.MODE_PRIVATE)

    companion object {
        private const val NAMESPACE = "minevel_cache_storage"
        private const val VALUE_KEY = "value"
        private const val EXPIRATION_KEY = "expireAt"
        private const val TYPE_KEY = "type"
    }

    fun putString(key: String, value: String, maxAge: Int) {
        put(key, value, maxAge)
    }

    @JvmOverloads
    fun getString(key: String, defValue: String? = null, force: Boolean = false): String? {
        // The default comes back only when no usable entry exists; a present entry of the wrong
        // type throws instead.
        val cache = getCache(key, force) ?: return defValue
        try {
            val value = cache.getString(VALUE_KEY)
            // JSONObject.getString turns numbers and booleans into text, so a value 5 stored with
            // putInt reads as "5" here, and only this check rejects it because the recorded name
            // is Integer, not String.
            validateType(value = value, type = cache.getString(TYPE_KEY))

            return value
        } catch (e: JSONException) {
            throw ClassCastException(e.message)
        }
    }

    fun putLong(key: String, value: Long, maxAge: Int) {
        put(key, value, maxAge)
    }

    @JvmOverloads
    fun getLong(key: String, defValue: Long? = null, force: Boolean = false): Long? {
        val cache = getCache(key, force) ?: return defValue
        try {
            // getLong also accepts an entry stored by putInt, but the recorded name Integer
            // differs from Long, so validateType throws.
            val value = cache.getLong(VALUE_KEY)
            validateType(value = value, type = cache.getString(TYPE_KEY))

            return value
        } catch (e: JSONException) {
            throw ClassCastException(e.message)
        }
    }

    fun putInt(key: String, value: Int, maxAge: Int) {
        put(key, value, maxAge)
    }

    @JvmOverloads
    fun getInt(key: String, defValue: Int? = null, force: Boolean = false): Int? {
        val cache = getCache(key, force) ?: return defValue
        try {
            val value = cache.getInt(VALUE_KEY)
            validateType(value = value, type = cache.getString(TYPE_KEY))

            return value
        } catch (e: JSONException) {
            throw ClassCastException(e.message)
        }
    }

    fun putBoolean(key: String, value: Boolean, maxAge: Int) {
        put(key, value, maxAge)
    }

    @JvmOverloads
    fun getBoolean(key: String, defValue: Boolean? = null, force: Boolean = false): Boolean? {
        val cache = getCache(key, force) ?: return defValue
        try {
            val value = cache.getBoolean(VALUE_KEY)
            validateType(value = value, type = cache.getString(TYPE_KEY))

            return value
        } catch (e: JSONException) {
            throw ClassCastException(e.message)
        }
    }

    fun putJSONObject(key: String, value: JSONObject, maxAge: Int) {
        put(key, value, maxAge)
    }

    @JvmOverloads
    fun getJSONObject(key: String, defValue: JSONObject? = null, force: Boolean = false): JSONObject? {
        val cache = getCache(key, force) ?: return defValue
        try {
            val value = cache.getJSONObject(VALUE_KEY)
            validateType(value = value, type = cache.getString(TYPE_KEY))

            return value
        } catch (e: JSONException) {
            throw ClassCastException(e.message)
        }
    }

    fun remove(key: String) {
        sharedPreferences.edit {
            remove(key)
        }
    }

    fun clear() {
        sharedPreferences.edit {
            clear()
        }
    }

    private fun put(key: String, value: Any, maxAge: Int) {
        JSONObject().apply {
            // maxAge is in seconds, and multiplying by 1000L widens to Long before the product, so
            // large ages do not overflow Int. For example, maxAge 60 gives expireAt = now + 60000;
            // a negative age is already expired, and zero expires once the clock passes now.
            put(EXPIRATION_KEY, System.currentTimeMillis() + maxAge * 1000L)
            put(VALUE_KEY, value)
            put(TYPE_KEY, value::class.java.simpleName)
        }.let {
            sharedPreferences.edit {
                putString(key, it.toString())
            }
        }
    }

    // With force set, an expired entry is still returned.
    private fun getCache(key: String, force: Boolean): JSONObject? {
        try {
            val cacheStr = sharedPreferences.getString(key, null) ?: return null
            val cache = JSONObject(cacheStr)
            // isNull is true both for a missing value key and for an explicit JSON null, and
            // either counts as no entry.
            if (cache.isNull(VALUE_KEY)) return null
            if (force) return cache

            val expireAt = cache.getLong(EXPIRATION_KEY)
            if (expireAt < System.currentTimeMillis()) return null

            return cache
        } catch (e: ClassCastException) {
            return null
        } catch (e: JSONException) {
            return null
        }
    }

    private fun validateType(value: Any, type: String) {
        if (value::class.java.simpleName != type) {
            throw ClassCastException("Value $value of type $type cannot be converted to ${value::class.java.simpleName}")
        }
    }
}
