/*
 * Checks MinevelUtil's encodings, dp and px at xhdpi, main-thread scheduling, Bundle and JSON
 * conversion, the process name, and lookup of manifest metadata.
 */
package com.minevel.common

import android.os.Bundle
import android.os.Looper
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MinevelUtilTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    @Config(qualifiers = "xhdpi")
    fun encodingsAndUnits() {
        assertEquals("com.quantumgraph.sdk.settings${app.packageName}", MinevelUtil.getDefaultPreferencesName(app))
        assertEquals("aMOpbGxv", MinevelUtil.encodeToBase64("héllo"))
        assertEquals("héllo", MinevelUtil.decodeFromBase64("aMOpbGxv"))
        // Input that is not valid base64 comes back unchanged.
        assertEquals("a", MinevelUtil.decodeFromBase64("a"))
        assertEquals("a\\\\b\\nc\\'d\\\"\\r", MinevelUtil.escapeForJavascript("a\\b\nc'd\"\r"))
        // Each byte becomes two lowercase hex digits: 10 becomes "0a" and -1 becomes "ff".
        assertEquals("0aff", MinevelUtil.convertHexString(byteArrayOf(10, -1)))
        // 3 dp × 2 = 6 px.
        assertEquals(6, MinevelUtil.dpToPx(3))
        // 5 px ÷ 2 = 2.5, expected as 3, so halves round up.
        assertEquals(3, MinevelUtil.pxToDp(5))
    }

    @Test
    fun mainThreadRunsAtOnceAndOtherThreadsQueue() {
        val ran = mutableListOf<String>()
        MinevelUtil.runOnMainThread { ran += "main" }
        assertEquals(listOf("main"), ran)
        // From another thread the block is queued, not run, before the thread ends.
        thread { MinevelUtil.runOnMainThread { ran += "other" } }.join()
        // postMainHandler queues even on the main thread.
        MinevelUtil.postMainHandler { ran += "posted" }
        assertEquals(listOf("main"), ran)

        val cancelled = Runnable { ran += "cancelled" }
        MinevelUtil.runOnMainThread(100) { ran += "delayed" }
        MinevelUtil.runOnMainThread(100, cancelled)
        // A cancelled delayed task never runs.
        MinevelUtil.cancelRunOnMainThread(cancelled)
        // Advancing 100 ms runs the queued and delayed tasks in posting order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("main", "other", "posted", "delayed"), ran)
    }

    @Test
    fun bundleAndJsonConvertNestedObjectsBothWays() {
        val json = JSONObject("""{"s":"v","i":1,"l":12345678901,"d":1.5,"b":true,"o":{"n":2},"a":[1],"z":null}""")
        val bundle = MinevelUtil.jsonToBundle(json)
        assertEquals(1.5, bundle.getDouble("d"), 0.0)
        assertEquals(2, bundle.getBundle("o")!!.getInt("n"))
        assertFalse(bundle.containsKey("a"))
        // Both arrays and JSON null values are left out of the Bundle.
        assertFalse(bundle.containsKey("z"))

        val back = MinevelUtil.bundleToJson(bundle)!!
        assertEquals(12345678901L, back.getLong("l"))
        assertEquals(2, back.getJSONObject("o").getInt("n"))
        // Each key that made it into the Bundle comes back, and the long keeps its full value.
        assertEquals(listOf("b", "d", "i", "l", "o", "s"), back.keys().asSequence().sorted().toList())
        assertEquals(bundle.toString(), MinevelUtil.bundleToString(bundle))
        assertNull(MinevelUtil.bundleToJson(null))
    }

    @Test
    fun processNameAndManifestMetadata() {
        // In this test process the process name is the package name.
        assertEquals(app.packageName, MinevelUtil.getProcessName(app))

        // Metadata is set on the package info, so getApplicationInfoWithMeta has something to
        // return.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putString("sdk.key", "  from-manifest ")
                putString("both", "manifest")
            }
        val info = MinevelUtil.getApplicationInfoWithMeta(app)
        // A second call returns the same instance.
        assertSame(info, MinevelUtil.getApplicationInfoWithMeta(app))
        // When the config map lacks the key, the manifest value is used with its spaces trimmed.
        assertEquals("from-manifest", MinevelUtil.getManifestMetadata("sdk.key", mapOf("other" to "x"), info))
        // A value in the config map wins over the manifest one and is also trimmed.
        assertEquals("config", MinevelUtil.getManifestMetadata("both", mapOf("both" to " config "), info))
        assertNull(MinevelUtil.getManifestMetadata("none", null, info))
        // With neither a map nor an info, the result is null.
        assertNull(MinevelUtil.getManifestMetadata("sdk.key", null, null))
    }
}
