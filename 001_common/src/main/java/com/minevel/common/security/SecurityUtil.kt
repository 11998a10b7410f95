/*
 * Wraps preference storage and string encryption. getSharedPreferences checks each preference name
 * once per process. It reads a done flag kept in the plain preferences file of that name and, if
 * the flag is unset, either hands off to the recovery hook or copies plain entries into a
 * SecuredSharedPreferences through putEditorValue. It then returns a SecuredSharedPreferences for
 * the name. encryptAES and decryptAES share one string format, Base64 ciphertext, a colon, then
 * Base64 IV, under AES-GCM with a 128-bit tag.
 */
package com.minevel.common.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.minevel.common.MinevelLogger
import java.lang.ref.WeakReference
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class SecurityUtil {
    /**
     * Hook that getSharedPreferences calls only when the secured store for a name already holds
     * data.
     */
    interface PreferenceRecoverUtil {
        fun startRecoverIfNecessary(context: Context, name: String, mode: Int)
    }

    companion object {

        /**
         * While this is null the recovery branch does nothing, yet the name is still marked
         * handled for the process.
         */
        var preferenceRecoverUtil: PreferenceRecoverUtil? = null
        private const val KEY_MIGRATION_OR_RECOVER_DONE = "migrate_or_recover_done"
        /**
         * Sixteen bytes, the same length as an MD5 digest, so copyOf neither truncates nor pads in
         * getDefaultAESKey.
         */
        private const val DEFAULT_KEY_LENGTH = 128 / 8 // 128 bits
        private const val PREFER_DEVICE_PROTECTED_STORAGE = false
        private const val MIGRATE_DATA_TO_DEVICE_PROTECTED_STORAGE = false
        private const val CIPHER_TRANSFORM = "AES/GCM/NoPadding"
        private const val SECRET_KEY_ALGORITHM = "AES"
        /**
         * GCMParameterSpec takes the tag length in bits, hence 128 rather than 16.
         */
        private const val GCM_AUTHENTICATION_TAG_LENGTH = 16 * 8 // 128 bits

        private var deviceProtectedStorageContextRef: WeakReference<Context>? = null

        private val migratedToDeviceProtectedStoragePreferences = mutableSetOf<String>()
        private val handledPreferences = mutableSetOf<String>()

        // Database files always live in the application context's storage
        fun getDatabaseContext(context: Context, name: String, version: Int): Context {
            // Falls back to the given context when applicationContext is null.
            val fileContext = context.applicationContext ?: context
            return try {
                fileContext
            } catch (ex: Throwable) {
                MinevelLogger.d(ex, "get database context failed: %s, %d", name, version)
                fileContext
            }
        }

        @JvmStatic
        @JvmOverloads
        @Synchronized
        fun getSharedPreferences(context: Context, name: String, mode: Int = Context.MODE_PRIVATE): SharedPreferences {
            // migrate or recover if necessary
            val fileContext = context.applicationContext ?: context
            // The name is added even when migration or recovery threw, so a failed attempt is not
            // retried until the process restarts.
            if (!handledPreferences.contains(name)) {
                // The flag lives in the plain file of the same name, so this check does not depend
                // on the secured store.
                if (isRecoverOrMigrationDone(context, name, mode)) {
                    MinevelLogger.d("migrate or recovery has been done [%s]", name)
                } else {
                    try {
                        // A non-empty secured store means earlier data is there, so the hook runs
                        // instead of copying plain values over it.
                        if (hasSecuredPreferences(context, name, mode)) {
                            preferenceRecoverUtil?.startRecoverIfNecessary(context, name, mode)
                        } else {
                            // migrate data from shared preferences
                            startMigrationIfNecessary(context, name, mode)
                        }
                    } catch (ex: Throwable) {
                        // Failures are logged and swallowed, and the caller still receives a
                        // wrapper.
                        MinevelLogger.w(ex, "migrate or recover failed: %s", name)
                    }
                }
                handledPreferences.add(name)
            }
            return SecuredSharedPreferences(fileContext, name, mode)
        }

        fun encryptAES(plainText: String?, key: ByteArray): String? {
            if (plainText == null) {
                return null
            }
            return try {
                val cipher = Cipher.getInstance(CIPHER_TRANSFORM)
                val secretKeySpec = SecretKeySpec(key, SECRET_KEY_ALGORITHM)

                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec)
                // The provider creates the IV during init in encrypt mode, so it must travel with
                // the ciphertext for decryptAES.
                val iv = cipher.iv
                val cipherText = cipher.doFinal(plainText.toByteArray())
                // A colon never occurs in Base64 output, so decryptAES can split on it
                // unambiguously, and decoding tolerates the line breaks that Base64.DEFAULT
                // inserts.
                Base64.encodeToString(cipherText, Base64.DEFAULT) + ":" + Base64.encodeToString(iv, Base64.DEFAULT)
            } catch (ex: Throwable) {
                MinevelLogger.d(ex, "encrypt failed")
                null
            }
        }

        fun decryptAES(encryptedText: String?, key: ByteArray): String? {
            if (encryptedText == null) {
                return null
            }
            return try {
                // Input without a colon makes parts[1] throw, which the catch turns into null.
                val parts = encryptedText.split(":")
                val cipherText = Base64.decode(parts[0], Base64.DEFAULT)
                val iv = Base64.decode(parts[1], Base64.DEFAULT)

                val cipher = Cipher.getInstance(CIPHER_TRANSFORM)
                val secretKeySpec = SecretKeySpec(key, SECRET_KEY_ALGORITHM)

                val gcmSpec = GCMParameterSpec(GCM_AUTHENTICATION_TAG_LENGTH, iv)
                // doFinal checks the GCM tag, so a wrong key or altered text throws and returns
                // null instead of garbage.
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmSpec)
                String(cipher.doFinal(cipherText))
            } catch (ex: Throwable) {
                MinevelLogger.d(ex, "decrypt failed")
                null
            }
        }

        fun getDefaultAESKey(context: Context): ByteArray {
            // The key depends only on the package name, so every call in the same app yields the
            // same bytes.
            val packageNameHashCode = context.packageName.hashCode().toString()
            return try {
                MessageDigest
                    .getInstance("MD5")
                    .digest(packageNameHashCode.toByteArray())
                    .copyOf(DEFAULT_KEY_LENGTH)
            } catch (ex: Throwable) {
                MinevelLogger.d(ex, "generate failed")
                // Left-pads the hash's decimal form with spaces to at least 16 characters, for
                // example 42 becomes 14 spaces then "42", which is 16 bytes.
                String.format("%${DEFAULT_KEY_LENGTH}s", packageNameHashCode.hashCode()).toByteArray()
            }
        }

        @JvmStatic
        fun setDeviceProtectedStorageContext(context: Context?) {
            // Passing null clears the reference, and the WeakReference does not keep the context
            // alive.
            deviceProtectedStorageContextRef = context?.let {
                WeakReference(it)
            }
        }

        fun setRecoverOrMigrationDone(context: Context, name: String, mode: Int) {
            MinevelLogger.d("set recover or migration done: %s", name)
            // apply writes asynchronously, and the flag goes into the plain file that
            // isRecoverOrMigrationDone reads.
            context.getSharedPreferences(name, mode).edit().putBoolean(KEY_MIGRATION_OR_RECOVER_DONE, true).apply()
        }

        @Suppress("UNCHECKED_CAST")
        fun putEditorValue(
            editor: SharedPreferences.Editor,
            key: String,
            value: Any?
        ) {
            // Types outside the listed ones are stored as their toString form, and null reaches
            // the else branch as a null string.
            when (value) {
                is Boolean -> {
                    editor.putBoolean(key, value)
                    MinevelLogger.d("put boolean: %s, %s", key, value)
                }

                is Int -> {
                    editor.putInt(key, value)
                    MinevelLogger.d("put int: %s, %s", key, value)
                }

                is Long -> {
                    editor.putLong(key, value)
                    MinevelLogger.d("put long: %s, %s", key, value)
                }

                is Float -> {
                    editor.putFloat(key, value)
                    MinevelLogger.d("put float: %s, %s", key, value)
                }

                is String -> {
                    editor.putString(key, value)
                    MinevelLogger.d("put string: %s, %s", key, value)
                }

                is Set<*> -> {
                    try {
                        // The cast is unchecked, so only the Set type is verified here, not each
                        // element.
                        editor.putStringSet(key, value as Set<String>)
                        MinevelLogger.d("put string set: %s, %s", key, value)
                    } catch (ex: Throwable) {
                        MinevelLogger.d(ex, "put string set failed: %s, %s", key, value)
                    }
                }

                else -> {
                    editor.putString(key, value?.toString())
                    MinevelLogger.d("put string (fallback): %s, %s", key, value)
                }
            }
        }

        private fun hasSecuredPreferences(context: Context, name: String, mode: Int): Boolean {
            return !SecuredSharedPreferences(context, name, mode).isEmpty()
        }

        private fun isRecoverOrMigrationDone(
            context: Context,
            name: String,
            mode: Int
        ): Boolean {
            return context.getSharedPreferences(name, mode).getBoolean(KEY_MIGRATION_OR_RECOVER_DONE, false)
        }

        private fun startMigrationIfNecessary(context: Context, name: String, mode: Int) {
            val originPreferences = context.getSharedPreferences(name, mode)
            val allOrigins = originPreferences.all
            // Even an empty file is flagged done, so later processes skip this check; after this,
            // the plain file holds the flag key.
            if (allOrigins.isEmpty()) {
                MinevelLogger.d("no preference for migration: %s", name)
                setRecoverOrMigrationDone(context, name, mode)
                return
            }
            MinevelLogger.d("start migration: %s", name)
            val securedPreferences = SecuredSharedPreferences(context, name, mode)
            // All entries go into one editor and are committed by a single apply. The done flag
            // cannot be among them, because isRecoverOrMigrationDone returned false.
            securedPreferences.edit().apply {
                allOrigins.forEach {
                    val key = it.key
                    val value = it.value
                    putEditorValue(this, key, value)
                }
                apply()
            }
            // The flag is written only after the copy is queued, so a throw during copying leaves
            // migration pending for the next process.
            setRecoverOrMigrationDone(context, name, mode)
            MinevelLogger.d("finish migration: %s", name)
        }
    }
}
