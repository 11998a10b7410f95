/*
 * Stateless helpers shared across the module: a preferences-name builder, Base64 string encoding
 * with a silent fallback, escaping for JavaScript string literals, dp/px conversion, main-thread
 * scheduling and Bundle/JSON conversion. All main-thread helpers go through one Handler on the
 * main looper. This lets ApplicationStateDetector cancel, through cancelRunOnMainThread, a
 * runnable that it earlier posted with a delay.
 */
package com.minevel.common

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.roundToInt

class MinevelUtil {

    companion object {

        private const val PREFS_STORE = "com.quantumgraph.sdk.settings"

        /**
         * Read once from the system Resources, so it reflects the default display density and not
         * any per-context configuration.
         */
        private val displayMetricDensity by lazy {
            Resources.getSystem().displayMetrics.density
        }

        @JvmStatic
        fun getDefaultPreferencesName(context: Context): String {
            // The prefix and the package name are joined directly, with no separator.
            return PREFS_STORE + context.packageName
        }

        fun encodeToBase64(str: String): String {
            // On any failure the input is returned unchanged, so callers cannot tell a failed
            // encode from a successful one.
            return runCatching {
                Base64.encodeToString(str.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            }.getOrElse {
                MinevelLogger.d(it, "encode to base64 failed: %s", str)
                str
            }
        }

        fun decodeFromBase64(str: String): String {
            // Input that is not valid Base64 comes back unchanged instead of raising an error.
            return runCatching {
                String(Base64.decode(str, Base64.NO_WRAP), Charsets.UTF_8)
            }.getOrElse {
                MinevelLogger.d(it, "decode base64 failed: %s", str)
                str
            }
        }

        fun escapeForJavascript(str: String): String {
            // Each character is handled once, so inserted backslashes are never escaped again; for
            // example, a"b becomes a\"b, which is safe inside either single or double quotes.
            return str.toCharArray().fold(StringBuilder()) { out, c ->
                when (c) {
                    '\\' -> out.append("\\\\")
                    '\n' -> out.append("\\n")
                    '\r' -> out.append("\\r")
                    '\'' -> out.append("\\'")
                    '"' -> out.append("\\\"")
                    else -> out.append(c)
                }
            }.toString()
        }

        fun dpToPx(dp: Int): Int {
            // With a density of 2.75, 10 dp gives 27.5, which rounds to 28 px; pxToDp(28) gives
            // 10.18, which rounds back to 10.
            return (dp * displayMetricDensity).roundToInt()
        }

        fun pxToDp(px: Int): Int {
            return (px / displayMetricDensity).roundToInt()
        }

        private val mainHandler = Handler(Looper.getMainLooper())

        @JvmStatic
        fun runOnMainThread(runnable: Runnable) {
            // On the main thread the runnable runs synchronously before this returns; from any
            // other thread it runs later, in queue order.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                runnable.run()
            } else {
                mainHandler.post(runnable)
            }
        }

        @JvmStatic
        fun runOnMainThread(delay: Long, runnable: Runnable?) {
            // Always posts, even when the caller is on the main thread.
            mainHandler.postDelayed(runnable!!, delay)
        }

        @JvmStatic
        fun cancelRunOnMainThread(runnable: Runnable?) {
            mainHandler.removeCallbacks(runnable!!)
        }

        @JvmStatic
        fun postMainHandler(runnable: Runnable) {
            // Unlike runOnMainThread(runnable), this always defers, even on the main thread, until
            // after the current message finishes.
            mainHandler.post(runnable)
        }

        @JvmStatic
        fun bundleToString(bundle: Bundle?): String? {
            bundle ?: return null
            val sb = StringBuilder()
                .append("Bundle[")
            sb.append("{")
            for (key in bundle.keySet()) {
                sb.append("key=" + try {
                    bundle[key]
                } catch (e: Throwable) {
                    "INVALID"
                })
            }
            sb.append("}]")
            return bundle.toString()
        }

        @JvmStatic
        fun bundleToJson(bundle: Bundle?): JSONObject? {
            bundle ?: return null
            val json = JSONObject()
            for (key in bundle.keySet()) {
                try {
                    // Nested Bundles are converted recursively, and other values go through
                    // JSONObject.wrap; a JSONException on one key is logged and only that key is
                    // skipped.
                    when (val value = bundle[key]) {
                        is Bundle -> json.put(key, bundleToJson(value))
                        else -> json.put(key, JSONObject.wrap(value))
                    }
                } catch (e: JSONException) {
                    MinevelLogger.e(e)
                }
            }
            return json
        }

        @JvmStatic
        fun jsonToBundle(jsonObject: JSONObject): Bundle {
            val bundle = Bundle()
            for (key in jsonObject.keys()) {
                try {
                    // Only the listed types are copied; a JSONArray or any other value type
                    // matches no branch and is left out without an error.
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
                } catch (e: JSONException) {
                    MinevelLogger.e(e)
                }
            }
            return bundle
        }

        @JvmStatic
        fun convertHexString(bytes: ByteArray): String {
            val builder = StringBuilder()
            for (b in bytes) {
                // Each byte becomes two lowercase hex digits, with negative bytes shown as
                // unsigned, so 0x0A gives "0a" and -1 gives "ff"; the output is twice as long as
                // the input.
                builder.append(String.format("%02x", b))
            }
            return builder.toString()
        }
    }

}
