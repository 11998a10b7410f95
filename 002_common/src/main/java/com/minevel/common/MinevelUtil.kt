/*
 * Groups small helpers used across the module: display-density conversion, Base64 and JavaScript
 * string escaping, Bundle and JSON conversion, hex formatting and main-thread scheduling. The
 * scheduling methods share one Handler bound to the main Looper, so a Runnable posted through them
 * can be withdrawn by passing the same instance to cancelRunOnMainThread. The process name and
 * application info lookups try more than one source and fall back instead of throwing, and the
 * application info is kept after the first successful read. Most conversion helpers log failures
 * through Loggers and return the input, a default or null rather than propagate the exception.
 */
package com.minevel.common

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.minevel.common.MinevelLogger.Loggers
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject

class MinevelUtil {

    companion object {

        private const val PREFS_STORE = "com.quantumgraph.sdk.settings"

        @JvmStatic
        fun getDefaultPreferencesName(context: Context) =
            PREFS_STORE + context.packageName

        /**
         * Created when the companion is first loaded; every post and cancel below goes through
         * this single instance.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Read once, on first use, from the system Resources, so it reflects the system display
         * metrics rather than any per-context configuration.
         */
        private val displayMetricDensity by lazy {
            Resources.getSystem().displayMetrics.density
        }


        /**
         * Converts density independent pixel value to raw pixel value
         *
         * @param dp integer value of density independent pixel value
         * @return Value of raw pixel unit
         */
        fun dpToPx(dp: Int): Int {
            // For example, with a density of 2.75, 10 dp gives 27.5, which roundToInt turns into
            // 28.
            return (dp * displayMetricDensity).roundToInt()
        }

        fun pxToDp(px: Int): Int {
            // Inverse of dpToPx, also rounded, so a round trip can drift: 28 px at density 2.75
            // gives 10.18, which rounds to 10 dp.
            return (px / displayMetricDensity).roundToInt()
        }


        fun encodeToBase64(str: String): String {
            return try {
                // NO_WRAP keeps the output on one line; for example "hi" becomes "aGk=".
                Base64.encodeToString(
                    str.toByteArray(charset = Charsets.UTF_8),
                    Base64.NO_WRAP
                )
            } catch (t: Throwable) {
                Loggers.d(t, "encode to base64 failed: %s", str)
                // On failure the unencoded input is returned, so callers cannot tell success from
                // failure by the result alone.
                str
            }
        }

        fun decodeFromBase64(str: String): String {
            // Malformed Base64 makes decode throw, and the catch then hands back the original
            // string unchanged.
            return try {
                String(
                    Base64.decode(str, Base64.NO_WRAP),
                    charset = Charsets.UTF_8
                )
            } catch (t: Throwable) {
                Loggers.d(t, "decode base64 failed: %s", str)
                str
            }
        }

        /**
         * Produces text that can sit inside a JavaScript string literal delimited by either quote
         * character; for example a'b becomes a\'b.
         */
        fun escapeForJavascript(str: String): String {
            val buff = StringBuilder()
            for (c in str.toCharArray()) {
                // Only backslash, newline, carriage return and both kinds of quote are rewritten.
                // Every other character is copied as is.
                when (c) {
                    '\\' -> buff.append("\\\\")
                    '\n' -> buff.append("\\n")
                    '\r' -> buff.append("\\r")
                    '\'' -> buff.append("\\\'")
                    '"' -> buff.append("\\\"")
                    else -> buff.append(c)
                }
            }
            return buff.toString()
        }

        @JvmStatic
        fun runOnMainThread(runnable: Runnable) {
            // Already on the main thread, the runnable runs synchronously before returning, ahead
            // of anything already queued on the Handler.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                runnable.run()
            } else {
                mainHandler.post(runnable)
            }
        }

        @JvmStatic
        fun runOnMainThread(delay: Long, runnable: Runnable) {
            // Always posts, even when called on the main thread, so the runnable runs no earlier
            // than the given delay.
            mainHandler.postDelayed(runnable, delay)
        }

        @JvmStatic
        fun cancelRunOnMainThread(runnable: Runnable) {
            // Removes only pending posts of this exact Runnable instance on mainHandler; a
            // runnable that runOnMainThread ran inline cannot be cancelled.
            mainHandler.removeCallbacks(runnable)
        }

        @JvmStatic
        fun postMainHandler(runnable: Runnable) {
            // Unlike runOnMainThread, this posts even from the main thread, so the runnable runs
            // after the current message finishes.
            mainHandler.post(runnable)
        }

        @Suppress("DEPRECATION")
        @JvmStatic
        fun bundleToString(bundle: Bundle?): String? {
            // A null bundle yields null rather than an empty description.
            if (bundle == null) return null

            // Reading every key also unparcels the bundle before it is printed
            val builder = StringBuilder("Bundle[{")
            for (key in bundle.keySet()) {
                builder.append(
                    "key=" + runCatching {
                        bundle[key]
                    }.getOrDefault("INVALID")
                )
            }
            builder.append("}]")
            return bundle.toString()
        }

        @Suppress("DEPRECATION")
        @JvmStatic
        fun bundleToJson(bundle: Bundle?): JSONObject? {
            if (bundle == null) return null

            val ret = JSONObject()
            for (key in bundle.keySet()) {
                // The try sits inside the loop, so one failing key is logged and skipped while the
                // rest are still converted.
                try {
                    val value = bundle[key]
                    if (value is Bundle) {
                        // Nested Bundles become nested JSONObjects through recursion.
                        ret.put(key, bundleToJson(value))
                    } else {
                        // JSONObject.wrap maps a null value to JSONObject.NULL and returns null
                        // for values it cannot wrap; putting null removes the key, so such entries
                        // are left out.
                        ret.put(key, JSONObject.wrap(value))
                    }
                } catch (jsonEx: JSONException) {
                    Loggers.e(jsonEx)
                }
            }
            return ret
        }

        @Suppress("DEPRECATION")
        @JvmStatic
        fun jsonToBundle(jsonObject: JSONObject): Bundle {
            val bundle = Bundle()
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                try {
                    // JSON arrays and JSONObject.NULL match no branch, so those keys are silently
                    // dropped from the Bundle.
                    when (val value = jsonObject[key]) {
                        is JSONObject -> bundle.putBundle(key, jsonToBundle(value))
                        is Int -> bundle.putInt(key, value)
                        is Long -> bundle.putLong(key, value)
                        is Float -> bundle.putFloat(key, value)
                        is Double -> bundle.putDouble(key, value)
                        is Boolean -> bundle.putBoolean(key, value)
                        is String -> bundle.putString(key, value)
                        null -> bundle.putString(key, null)
                    }
                } catch (jsonEx: JSONException) {
                    Loggers.e(jsonEx)
                }
            }
            return bundle
        }

        @JvmStatic
        fun convertHexString(bytes: ByteArray): String {
            return buildString {
                bytes.forEach {
                    // Each byte becomes exactly two lowercase hex digits, and negative bytes are
                    // formatted as unsigned: the bytes 0x0A and -1 give "0aff".
                    append(String.format("%02x", it))
                }
            }
        }


        @JvmStatic
        @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
        fun getProcessName(context: Context): String? {
            return runCatching {
                // The lookup falls back in order: ActivityThread by reflection, then the running
                // process whose pid matches this one, then the package name.
                var processName = try {
                    //first try ActivityThread
                    Class.forName("android.app.ActivityThread")
                        .getDeclaredMethod("currentActivityThread")
                        .invoke(null)?.let { at ->
                            Class.forName("android.app.ActivityThread")
                                .getDeclaredMethod("getProcessName")
                                .invoke(at) as? String
                        }
                } catch (t: Throwable) {
                    Loggers.d(t, "get process name failed (ActivityThread)")
                    null
                }

                if (processName == null) {
                    //then try ActivityManager
                    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                    // runningAppProcesses can be null, in which case processName stays null and
                    // the package name is used.
                    am?.runningAppProcesses?.let { runningAppProcesses ->
                        val pid = android.os.Process.myPid()

                        for (processInfo in runningAppProcesses) {
                            if (processInfo.pid == pid) {
                                processName = processInfo.processName
                                break
                            }
                        }
                    }
                }
                processName
            }.onFailure {
                Loggers.d(it, "get process name failed")
            }.getOrNull() ?: context.packageName
        }

        private var applicationInfoWithMeta: ApplicationInfo? = null

        @Synchronized
        @JvmStatic
        @Suppress("DEPRECATION")
        fun getApplicationInfoWithMeta(context: Context): ApplicationInfo? {
            // A failed lookup leaves the cache null, so the next call retries instead of keeping
            // the failure.
            if (applicationInfoWithMeta == null) {
                Loggers.d("start getting application info with meta")
                applicationInfoWithMeta = runCatching {
                    // From API 33 the flags-object overload is used; older releases take the
                    // deprecated int-flag overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.packageManager.getApplicationInfo(
                            context.packageName,
                            PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                        )
                    } else {
                        context.packageManager.getApplicationInfo(
                            context.packageName,
                            PackageManager.GET_META_DATA
                        )
                    }.also {
                        Loggers.d("finish getting application info with meta")
                    }
                }.onFailure {
                    Loggers.d(it, "get application info failed")
                }.getOrNull()
            }
            return applicationInfoWithMeta
        }

        @JvmStatic
        fun getManifestMetadata(
            key: String,
            configuration: Map<String, String>?,
            applicationInfo: ApplicationInfo?
        ): String? {
            // A value from the configuration map takes precedence over manifest meta-data, and
            // either is trimmed: a configured " v " yields "v", and whitespace alone yields an
            // empty string.
            return runCatching {
                (
                        configuration?.get(key)
                            ?: applicationInfo?.metaData?.getString(key)
                        )?.trim()
            }.onFailure {
                Loggers.d(it, "get manifest metadata failed: %s", key)
            }.getOrNull()
        }
    }
}
