/*
 * Checks SecurityUtil's encrypted SharedPreferences, its AES helpers, one-time migration from
 * plain preferences, and the recovery hook.
 */
package com.minevel.common.security

import android.content.Context
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecurityUtilTest {
    private val app = RuntimeEnvironment.getApplication()
    private val recovered = mutableListOf<String>()

    private fun plain(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * A recording hook is set before each test so that calls to start recovery can be asserted.
     */
    init {
        SecurityUtil.preferenceRecoverUtil = object : SecurityUtil.PreferenceRecoverUtil {
            override fun startRecoverIfNecessary(context: Context, name: String, mode: Int) {
                recovered += name
            }
        }
    }

    @After
    fun clearHook() {
        SecurityUtil.preferenceRecoverUtil = null
    }

    @Test
    fun keysAreHashedAndValuesEncryptedInTheVersionedFile() {
        // The data lands in the plain file "secure_1", a versioned name.
        val prefs = SecurityUtil.getSharedPreferences(app, "secure", Context.MODE_PRIVATE)
        prefs.edit().putString("token", "secret-value").putInt("n", 7).putBoolean("b", true).commit()
        assertEquals("secret-value", prefs.getString("token", null))
        assertEquals(7, prefs.getInt("n", 0))
        assertTrue(prefs.getBoolean("b", false))
        assertTrue(prefs.contains("token"))
        assertEquals("d", prefs.getString("missing", "d"))

        val stored = plain("secure_1").all
        // One entry per key, with keys hashed and values encrypted, so neither "token" nor the
        // secret text appears.
        assertEquals(3, stored.size)
        assertFalse(stored.containsKey("token"))
        assertTrue(stored.values.none { it.toString().contains("secret") })
        // A fresh file with no legacy data does not trigger recovery.
        assertTrue(recovered.isEmpty())

        val key = SecurityUtil.getDefaultAESKey(app)
        // The default key is 16 bytes and the same on every call.
        assertEquals(16, key.size)
        assertArrayEquals(key, SecurityUtil.getDefaultAESKey(app))
        val encrypted = SecurityUtil.encryptAES("plain", key)!!
        // Encrypting the same text twice gives different output, yet each decrypts back to it.
        assertNotEquals(encrypted, SecurityUtil.encryptAES("plain", key))
        assertEquals("plain", SecurityUtil.decryptAES(encrypted, key))
        // A wrong key, text that is not ciphertext, and null input all give null rather than
        // throwing.
        assertNull(SecurityUtil.decryptAES(encrypted, ByteArray(16)))
        assertNull(SecurityUtil.decryptAES("garbage", key))
        assertNull(SecurityUtil.encryptAES(null, key))
    }

    @Test
    fun plainPreferencesAreMigratedOnce() {
        // A plain file under the bare name, holding a string, a long and a string set.
        plain("legacy").edit().putString("name", "ann").putLong("n", 4L).putStringSet("set", setOf("x")).commit()
        // Opening the secured preferences copies the plain entries over.
        val prefs = SecurityUtil.getSharedPreferences(app, "legacy")
        assertEquals("ann", prefs.getString("name", null))
        assertEquals(4L, prefs.getLong("n", 0L))
        assertEquals(setOf("x"), prefs.getStringSet("set", null))
        val hashed = SecuredSharedPreferences::generateSecureKey
        // all() returns hashed keys. Scalars come back as strings, so the long 4 is "4", while the
        // set stays a set.
        assertEquals(mapOf(hashed("name") to "ann", hashed("n") to "4", hashed("set") to setOf("x")), prefs.all)
        // The migration mark is written into the plain file.
        assertTrue(plain("legacy").getBoolean("migrate_or_recover_done", false))

        // Later changes to the plain file are not migrated again.
        plain("legacy").edit().putString("name", "bob").commit()
        // Because of the mark, the change to the plain file is ignored.
        assertEquals("ann", SecurityUtil.getSharedPreferences(app, "legacy").getString("name", null))
        assertTrue(recovered.isEmpty())
    }

    @Test
    fun theRecoverHookRunsWhenSecuredDataHasNoMigrationMark() {
        // Data is written straight to the secured file, so the plain file has no migration mark.
        SecuredSharedPreferences(app, "lost", Context.MODE_PRIVATE).edit().putString("a", "b").commit()
        val prefs = SecurityUtil.getSharedPreferences(app, "lost", Context.MODE_PRIVATE)
        // Secured data without a mark makes the hook run once with the name, and the data stays
        // readable.
        assertEquals(listOf("lost"), recovered)
        assertEquals("b", prefs.getString("a", null))
    }
}
