/*
 * Stores preferences in an ordinary SharedPreferences file whose keys are hashed and whose values
 * are AES-encrypted. Every typed put is turned into a string, encrypted and written under the
 * hashed key. Every get hashes the key the same way, decrypts the stored text and parses it back
 * to the requested type. String sets are stored as sets of separately encrypted elements.
 * Listeners and edits pass through to the underlying file, so they see only the stored form.
 */
package com.minevel.common.security

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import java.security.MessageDigest

internal class SecuredSharedPreferences(
    private val context: Context,
    name: String, mode: Int
) : SharedPreferences {
    companion object {
        /**
         * Appended to the file name, so "settings" opens "settings_1"; changing it points the
         * class at a different, empty file.
         */
        private const val VERSION = 1

        private var DEBUG = false

        /**
         * Hashes the key with SHA-256 and base64-encodes the digest through MinevelUtil; a null
         * key gives null. The same key always maps to the same stored name, which is how get,
         * contains and remove find what put wrote. If hashing throws, the raw key is returned and
         * used as the stored name.
         */
        fun generateSecureKey(key: String?): String? {
            if (key == null) {
                return null
            }
            try {
                val messageDigest = MessageDigest.getInstance("SHA-256")
                val bytes = key.toByteArray()
                messageDigest.update(bytes, 0, bytes.size)
                val digest = messageDigest.digest()
                return MinevelUtil.encodeToBase64(String(digest))
            } catch (t: Throwable) {
                MinevelLogger.Loggers.d(t, "hash key failed: %s", key)
            }
            return key
        }
    }

    private val preferences: SharedPreferences =
        context.getSharedPreferences("${name}_$VERSION", mode)

    /**
     * Keys are the stored, hashed names. A string set is decrypted element by element, any other
     * value from its toString form. If anything throws, the entries collected so far are returned.
     */
    override fun getAll(): MutableMap<String?, *> {
        val result = mutableMapOf<String?, Any?>()
        try {
            preferences.all.forEach {
                val key = it.key
                val value = it.value
                if (value == null) {
                    result[key] = null
                } else if (value is Set<*>) {
                    result[key] = value.map { element -> decrypt(element.toString()) }.toMutableSet()
                } else {
                    result[key] = decrypt(value.toString())
                }
            }
        } catch (t: Throwable) {
            MinevelLogger.Loggers.d(t, "getAll failed")
        }
        return result
    }

    /**
     * Gives the default both when the key is absent and when decryption returns null.
     */
    override fun getString(key: String, defaultValue: String?): String? {
        return getValue(key)?.let { decrypt(it) } ?: defaultValue
    }

    /**
     * A null stored set gives the default. If decrypting any element throws, the whole call gives
     * the default rather than a partial set.
     */
    override fun getStringSet(key: String?, defaultValue: MutableSet<String>?): Set<String?>? {
        val secureKey = generateSecureKey(key)
        val value = preferences.getStringSet(secureKey, null)
        return if (value == null) {
            defaultValue
        } else {
            try {
                value.map { decrypt(it) }.toMutableSet()
            } catch (t: Throwable) {
                MinevelLogger.Loggers.d(t, "getStringSet failed: %s", key)
                defaultValue
            }
        }
    }

    /**
     * The number is parsed from the decrypted text: putInt("count", 5) stores an encrypted "5",
     * and getInt("count", 0) decrypts it back to "5" and returns 5. An absent key gives 0.
     */
    override fun getInt(key: String?, defaultValue: Int): Int {
        return getValue(key)?.let { decrypt(it)?.toInt() } ?: defaultValue
    }

    override fun getLong(key: String?, defaultValue: Long): Long {
        return getValue(key)?.let { decrypt(it)?.toLong() } ?: defaultValue
    }

    override fun getFloat(key: String?, defaultValue: Float): Float {
        return getValue(key)?.let { decrypt(it)?.toFloat() } ?: defaultValue
    }

    override fun getBoolean(key: String?, defaultValue: Boolean): Boolean {
        return getValue(key)?.let { decrypt(it)?.toBoolean() } ?: defaultValue
    }

    override fun contains(key: String?): Boolean {
        return preferences.contains(generateSecureKey(key))
    }

    override fun edit(): Editor {
        return SecuredEditor()
    }

    /**
     * The listener is attached to the underlying file, so the keys it receives are the hashed
     * names, not the caller's keys.
     */
    override fun registerOnSharedPreferenceChangeListener(listener: OnSharedPreferenceChangeListener?) {
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: OnSharedPreferenceChangeListener?) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Counts the stored entries in the underlying file, whatever names they are stored under.
     */
    fun isEmpty(): Boolean {
        return preferences.all.isEmpty()
    }

    /**
     * A null key is not hashed; null is passed straight to the underlying getString.
     */
    private fun getValue(key: String?): String? {
        val secureKey = key?.run { generateSecureKey(this) }
        return preferences.getString(secureKey, null)
    }

    private fun encrypt(value: String): String? =
        SecurityUtil.encryptAES(value, SecurityUtil.getDefaultAESKey(context))

    private fun decrypt(value: String): String? =
        SecurityUtil.decryptAES(value, SecurityUtil.getDefaultAESKey(context))

    /**
     * All puts and removes go into one editor of the underlying file, so nothing is written until
     * commit or apply is called.
     */
    private inner class SecuredEditor : Editor {

        private val editor = preferences.edit()

        override fun putString(key: String?, value: String?): Editor {
            put(key, value)
            return this
        }

        override fun putStringSet(key: String?, values: MutableSet<String>?): Editor {
            val secureKey = generateSecureKey(key)
            // Each element is encrypted on its own. A null set is passed through as null.
            val secureValues = values?.map { encrypt(it) }?.toSet()
            if (DEBUG) {
                MinevelLogger.Loggers.d(
                    "put <%s>: %s, %s -> %s, %s",
                    values?.javaClass?.simpleName,
                    key, values, secureKey, secureValues
                )
            }
            editor.putStringSet(secureKey, secureValues)
            return this
        }

        override fun putInt(key: String?, value: Int): Editor {
            put(key, value.toString())
            return this
        }

        override fun putLong(key: String?, value: Long): Editor {
            put(key, value.toString())
            return this
        }

        override fun putFloat(key: String?, value: Float): Editor {
            put(key, value.toString())
            return this
        }

        override fun putBoolean(key: String?, value: Boolean): Editor {
            put(key, value.toString())
            return this
        }

        override fun remove(key: String?): Editor {
            val secureKey = generateSecureKey(key)
            editor.remove(secureKey)
            return this
        }

        // Clears every entry in the underlying file, not only the entries written through this
        // class.
        override fun clear(): Editor {
            editor.clear()
            return this
        }

        override fun commit(): Boolean {
            return editor.commit()
        }

        override fun apply() {
            editor.apply()
        }

        // Shared by the string, int, long, float and boolean puts. A null value is not encrypted
        // and is written as null.
        private fun put(key: String?, value: String?) {
            val secureKey = generateSecureKey(key)
            val secureValue = value?.let { encrypt(it) }
            if (DEBUG) {
                MinevelLogger.Loggers.d(
                    "put <%s>: %s, %s -> %s, %s",
                    value?.javaClass?.simpleName,
                    key, value, secureKey, secureValue
                )
            }
            editor.putString(secureKey, secureValue)
        }
    }
}
