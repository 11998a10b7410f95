/*
 * Wraps one named SharedPreferences, fetched from the factory, with typed reads and writes for
 * String, Boolean, Float, Int and Long. Reads choose a typed getter from a Kotlin class, taken
 * from a fallback value or from a reified or explicit type argument. Writes go through the inner
 * Editor, which batches puts and removes, then hands itself to the outer persist, where the
 * constructor's strategy picks commit or apply. Without preferences, reads return the fallback or
 * null and persisting returns false.
 */
package com.minevel.common.prefs

import android.content.SharedPreferences
import android.util.Log
import kotlin.reflect.KClass

public class PreferencesHelper(
        private val name: String,
        private val factory: PreferencesFactory,
        private val persistStrategy: PersistStrategy = PersistStrategy.COMMIT
) {

    public enum class PersistStrategy{
        COMMIT,
        APPLY
    }

    /**
     * Not cached: every access asks the factory again.
     */
    private val prefs: SharedPreferences?
        get() = factory.getSharedPreferences(name)

    public fun <T: Any> get(key: String, fallback: T): T {
        val prefs = this.prefs ?: return fallback

        @Suppress("UNCHECKED_CAST")
        return try {
            @Suppress("IMPLICIT_CAST_TO_ANY")
            when (fallback::class) {
                String::class -> prefs.getString(key, fallback as String)!!
                Boolean::class -> prefs.getBoolean(key, fallback as Boolean)
                Float::class -> prefs.getFloat(key, fallback as Float)
                Int::class -> prefs.getInt(key, fallback as Int)
                Long::class -> prefs.getLong(key, fallback as Long)
                else -> throw RuntimeException("Value type not supported: ${key} => ${fallback::class}")
            } as T
        } catch (ex: ClassCastException) {
            set(key, fallback)
            // Reached when the stored value has another type: a key holding Int 5 read with
            // fallback "x" is overwritten with "x", persisted, and "x" is returned.
            fallback
        }
    }

    /**
     * T's class is passed on, so get<Int>("n") gives null when "n" is absent.
     */
    public inline fun <reified T: Any> get(key: String): T? =
        get(key, T::class)

    public fun <T: Any> get(key: String, kClass: KClass<T>): T? {
        val prefs = this.prefs ?: return null

        // Checking contains first means the defaults below never stand in for a missing key;
        // absence yields null instead.
        return if (!prefs.contains(key)) {
            null
        } else try {
            @Suppress("UNCHECKED_CAST", "IMPLICIT_CAST_TO_ANY")
            when (kClass) {
                String::class -> prefs.getString(key, null)!!
                Boolean::class -> prefs.getBoolean(key, false)
                Float::class -> prefs.getFloat(key, 0f)
                Int::class -> prefs.getInt(key, 0)
                Long::class -> prefs.getLong(key, 0L)
                else -> throw RuntimeException("Value type not supported: ${key} => ${kClass}")
            } as T
        } catch (ex: ClassCastException) {
            // A stored value of another type also yields null, but unlike the fallback overload
            // the key is left unchanged.
            null
        }
    }

    public fun <T> set(key: String, value: T?) {
        edit().set(key, value).persist()
    }

    public fun remove(key: String) =
        edit().remove(key).persist()

    public fun clear() =
        edit().clear().persist()

    public fun edit(): Editor =
        Editor(prefs?.edit())

    public inner class Editor(
            public val editor: SharedPreferences.Editor?
    ) {
        public fun <T> set(key: String, value: T?): Editor {
            // A null value becomes a removal, so set(key, null) deletes the key.
            if (value == null) {
                remove(key)
            } else when (value) {
                is String -> editor?.putString(key, value)
                is Boolean -> editor?.putBoolean(key, value)
                is Float -> editor?.putFloat(key, value)
                is Int -> editor?.putInt(key, value)
                is Long -> editor?.putLong(key, value)
                else -> throw RuntimeException("Value type not supported: ${key} => ${value::class.java}")
            }
            // Returning the same Editor lets calls chain before a single persist.
            return this@Editor
        }

        public fun remove(key: String): Editor {
            editor?.remove(key)

            return this@Editor
        }

        public fun clear(): Editor {
            editor?.clear()

            return this@Editor
        }

        public fun persist(): Boolean = this@PreferencesHelper.persist(this@Editor)
    }

    private fun persist(editor: Editor): Boolean {
        // Null when the factory had no preferences at edit time, so nothing is written.
        if (editor.editor == null) {
            return false
        }
        return try {
            when (persistStrategy) {
                PersistStrategy.COMMIT -> {
                    // COMMIT writes synchronously and returns the result reported by storage.
                    val committed = editor.editor.commit()
                    if (!committed) {
                        Log.e(LOG_TAG, "Failed to commit shared preferences")
                    }
                    committed
                }
                PersistStrategy.APPLY -> {
                    // apply :  the operation is committed in memory and asynchronously on disk
                    editor.editor.apply()
                    // APPLY reports true without waiting for the disk write, so disk failures are
                    // not seen here.
                    true
                }
            }
        } catch (ex: Exception) {
            // Any exception from commit or apply is logged and turned into false.
            Log.e(LOG_TAG, "Failed to persist shared preferences", ex)
            false
        }
    }

    public companion object {

        public val LOG_TAG: String = PreferencesHelper::class.java.simpleName

    }

}
