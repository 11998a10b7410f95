/*
 * Checks PreferencesHelper's typed get and set, the editor chain, and fallbacks when a type is
 * wrong or no preferences exist.
 */
package com.minevel.common.prefs

import android.content.Context
import android.content.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesHelperTest {
    private val asked = mutableListOf<String>()
    /**
     * A factory that records every name it is asked for and returns real app preferences for it.
     */
    private val factory = object : PreferencesFactory {
        override fun getSharedPreferences(name: String): SharedPreferences {
            asked += name
            return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)
        }
    }

    @Test
    fun typedValuesGoThroughTheFactory() {
        val helper = PreferencesHelper("helper", factory)
        helper.set("s", "v")
        helper.set("b", true)
        helper.set("f", 1.5f)
        helper.set("i", 3)
        helper.set("l", 9L)
        assertEquals("v", helper.get("s", "x"))
        assertEquals(true, helper.get("b", false))
        assertEquals(1.5f, helper.get("f", 0f))
        // Without a default the reified get returns null when the key is missing.
        assertEquals(3, helper.get<Int>("i"))
        assertEquals(9L, helper.get("l", Long::class))
        assertNull(helper.get<String>("missing"))
        // Every access asks the factory for the one name given to the helper.
        assertEquals("helper", asked.distinct().single())

        // Setting null in the editor removes the key. Nothing is written until persist.
        helper.edit().set("s", "w").remove("i").set("b", null).persist()
        assertEquals("w", helper.get<String>("s"))
        assertNull(helper.get<Int>("i"))
        assertNull(helper.get<Boolean>("b"))
        helper.remove("s")
        assertEquals("x", helper.get("s", "x"))
        helper.clear()
        assertNull(helper.get<Long>("l"))
    }

    @Test
    fun aWrongStoredTypeGivesTheFallback() {
        // APPLY persists asynchronously; the reads below still see the values.
        val helper = PreferencesHelper("wrong", factory, PreferencesHelper.PersistStrategy.APPLY)
        helper.set("k", "text")
        // A stored String read as Int gives the fallback, null here, instead of throwing.
        assertNull(helper.get<Int>("k"))
        assertEquals("text", helper.get<String>("k"))
        assertEquals(5, helper.get<Int>("k", 5))
        // After the read with default 5, a read with no default also gives 5.
        assertEquals(5, helper.get<Int>("k"))
        // A type the helper does not support throws on set, and Double throws on get.
        assertThrows(RuntimeException::class.java) { helper.set("k", listOf(1)) }
        assertThrows(RuntimeException::class.java) { helper.get("k", 1.0) }

        // With no preferences, reads give the default or null and writes report failure.
        val none = PreferencesHelper("none", object : PreferencesFactory {
            override fun getSharedPreferences(name: String): SharedPreferences? = null
        })
        assertEquals(1, none.get("k", 1))
        assertNull(none.get<Int>("k"))
        assertFalse(none.edit().set("k", 2).persist())
    }
}
