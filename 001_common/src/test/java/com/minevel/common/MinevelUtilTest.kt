/*
 * Checks MinevelUtil's string encodings, dp and px conversion at a fixed density, main-thread
 * scheduling under Robolectric, and Bundle and JSON conversion.
 */
package com.minevel.common

import android.os.Looper
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MinevelUtilTest {

    @Test
    @Config(qualifiers = "hdpi")
    fun encodingsAndUnits() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("com.quantumgraph.sdk.settings${app.packageName}", MinevelUtil.getDefaultPreferencesName(app))
        assertEquals("aMOpbGxv", MinevelUtil.encodeToBase64("héllo"))
        assertEquals("héllo", MinevelUtil.decodeFromBase64("aMOpbGxv"))
        // Input that is not valid base64 is returned unchanged, and the failure is logged.
        assertEquals("a", MinevelUtil.decodeFromBase64("a"))
        assertEquals("a\\\\b\\nc\\'d\\\"\\r", MinevelUtil.escapeForJavascript("a\\b\nc'd\"\r"))
        // Each byte becomes two lowercase hex digits: 10 becomes "0a" with its leading zero, and
        // -1 becomes "ff" as unsigned.
        assertEquals("0aff", MinevelUtil.convertHexString(byteArrayOf(10, -1)))
        // 3 dp × 1.5 = 4.5, expected as 5, so halves round up.
        assertEquals(5, MinevelUtil.dpToPx(3))
        // 5 px ÷ 1.5 ≈ 3.33, which gives 3.
        assertEquals(3, MinevelUtil.pxToDp(5))
    }

    @Test
    fun mainThreadRunsAtOnceAndOtherThreadsQueue() {
        val ran = mutableListOf<String>()
        // On the main thread the block runs at once.
        MinevelUtil.runOnMainThread { ran += "main" }
        assertEquals(listOf("main"), ran)
        // From another thread the block is queued and has not run by the time the thread ends.
        thread { MinevelUtil.runOnMainThread { ran += "other" } }.join()
        // postMainHandler queues even when called on the main thread.
        MinevelUtil.postMainHandler { ran += "posted" }
        assertEquals(listOf("main"), ran)

        val cancelled = Runnable { ran += "cancelled" }
        MinevelUtil.runOnMainThread(100, Runnable { ran += "delayed" })
        MinevelUtil.runOnMainThread(100, cancelled)
        // Cancelling removes a delayed task before it runs.
        MinevelUtil.cancelRunOnMainThread(cancelled)
        // Advancing the main looper by 100 ms runs the queued tasks in posting order and skips the
        // cancelled one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("main", "other", "posted", "delayed"), ran)
    }

    @Test
    fun bundleAndJsonConvertNestedObjectsBothWays() {
        val json = JSONObject("""{"s":"v","i":1,"l":12345678901,"d":1.5,"b":true,"o":{"n":2},"a":[1]}""")
        val bundle = MinevelUtil.jsonToBundle(json)
        assertEquals("v", bundle.getString("s"))
        assertEquals(1, bundle.getInt("i"))
        assertEquals(12345678901L, bundle.getLong("l"))
        assertEquals(1.5, bundle.getDouble("d"), 0.0)
        assertEquals(true, bundle.getBoolean("b"))
        assertEquals(2, bundle.getBundle("o")!!.getInt("n"))
        // JSON arrays are dropped, not converted.
        assertFalse(bundle.containsKey("a"))

        val back = MinevelUtil.bundleToJson(bundle)!!
        assertEquals(12345678901L, back.getLong("l"))
        assertEquals(2, back.getJSONObject("o").getInt("n"))
        // Every converted key comes back; the long is still a long, not a narrowed int.
        assertEquals(listOf("b", "d", "i", "l", "o", "s"), back.keys().asSequence().sorted().toList())
        assertEquals(bundle.toString(), MinevelUtil.bundleToString(bundle))
        assertNull(MinevelUtil.bundleToJson(null))
        // Null inputs give null rather than throwing.
        assertNull(MinevelUtil.bundleToString(null))
    }
}
