/*
 * Checks CacheStorage's typed put and get, expiry in seconds, the force flag, remove and clear,
 * and how entries look on disk.
 */
package com.minevel.common

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CacheStorageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cache = CacheStorage(app)

    @Test
    fun valuesComeBackUntilTheyExpire() {
        // A lifetime of 1 second, so the sleep below expires this entry and not the others.
        cache.putString("s", "text", 1)
        cache.putLong("l", 5_000_000_000L, 60)
        cache.putInt("i", 7, 60)
        cache.putBoolean("b", true, 60)
        cache.putJSONObject("j", JSONObject().put("a", 1), 120)
        assertEquals("text", cache.getString("s"))
        assertEquals(5_000_000_000L, cache.getLong("l"))
        assertEquals(7, cache.getInt("i"))
        assertEquals(true, cache.getBoolean("b"))
        assertEquals(1, cache.getJSONObject("j")!!.getInt("a"))

        // After 1.1 s the 1-second string has expired, while the 120-second JSON entry is still
        // live.
        Thread.sleep(1_100)
        assertEquals("def", cache.getString("s", "def"))
        // force = true returns an expired value instead of the default.
        assertEquals("text", cache.getString("s", "def", force = true))
        assertEquals(1, cache.getJSONObject("j")!!.getInt("a"))

        cache.remove("l")
        assertNull(cache.getLong("l", force = true))
        cache.clear()
        assertNull(cache.getInt("i", force = true))
    }

    @Test
    fun anotherTypeThrowsAndValuesAreStoredEncrypted() {
        cache.putInt("n", 5, 60)
        cache.putString("secret", "plain-text", 60)
        // Reading a value as another type throws ClassCastException rather than returning null or
        // the default.
        assertThrows(ClassCastException::class.java) { cache.getString("n") }
        assertThrows(ClassCastException::class.java) { cache.getJSONObject("secret") }

        // The entries live in a versioned preferences file. Both its keys and its values are
        // stored encrypted, so neither "secret" nor its text shows up there.
        val stored = app.getSharedPreferences("minevel_cache_storage_1", Context.MODE_PRIVATE).all
        assertEquals(2, stored.size)
        assertFalse(stored.containsKey("secret"))
        assertTrue(stored.values.none { it.toString().contains("plain-text") })
    }
}
