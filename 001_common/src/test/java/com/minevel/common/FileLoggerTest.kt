/*
 * Checks FileLogger end to end on a real worker thread named "FileLogger": where files go, the
 * header and line format, rotation, removal of old files, and how it works with MinevelLogger.
 */
package com.minevel.common

import android.util.Log
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FileLoggerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Destroys the logger and waits for its worker thread to end. */
    private fun FileLogger.destroyAndWait(): List<File> {
        destroy()
        Thread.getAllStackTraces().keys.filter { it.name == "FileLogger" }.forEach {
            it.join(10_000)
            assertFalse(it.isAlive)
        }
        return logFolder.listFiles()!!.sortedBy { it.name }
    }

    /** Waits until the logger's worker has done what was posted to it. */
    private fun idleWorker() =
        ShadowLooper.getAllLoopers().filter { it.thread.name == "FileLogger" && it.thread.isAlive }.forEach { shadowOf(it).idle() }

    @Test
    fun linesGoToTheLogFileWhenFlushedAndDestroyWritesThemOut() {
        val logger = FileLogger(app)
        logger.log(Log.INFO, "Tag", "first line", null)
        // The line reaches the file only after flush has been handled on the worker, hence the
        // idle.
        logger.flush()
        idleWorker()
        val file = logger.logFolder.listFiles()!!.single()
        // Files go in "minevel-log" under the external cache, or under the internal cache when
        // there is no external one.
        assertEquals(File(app.externalCacheDir ?: app.cacheDir, "minevel-log"), file.parentFile)
        assertTrue(file.name, file.name.endsWith("_main.log"))
        assertTrue(file.readText().startsWith("==== Build=release, Version="))
        // Each line is the priority name padded to six characters, a space, the tag in brackets
        // and the message.
        assertTrue(file.readText().endsWith("INFO   [Tag]: first line\n"))

        // The ASSERT line appears after only an idle, with no flush call.
        logger.wtf("second %d", 2)
        idleWorker()
        assertTrue(file.readText().endsWith("ASSERT [Minevel]: second 2\n"))
        logger.log(Log.WARN, "Tag", "third", null)
        // The WARN line was never flushed, so this checks that destroy writes out pending lines.
        assertEquals(listOf(file), logger.destroyAndWait())
        assertTrue(file.readText().endsWith("WARN   [Tag]: third\n"))
    }

    @Test
    fun rotatesAtOneMegabyteAndDropsOldFilesPastTen() {
        val logger = FileLogger(app)
        // 32 lines of about 400 KB add up to about 12.5 MB. That forces several 1 MB rotations and
        // passes the total limit.
        val filler = "x".repeat(400 * 1024)
        repeat(32) { logger.log(Log.DEBUG, "T", "line $it $filler", null) }
        val files = logger.destroyAndWait()

        assertTrue(files.size > 2)
        assertTrue(files.all { it.length() < FileLogger.MAX_FILE_SIZE })
        // Old files are dropped when a new file starts, before it fills.
        assertTrue(files.sumOf { it.length() } < FileLogger.MAX_TOTAL_SIZE + FileLogger.MAX_FILE_SIZE)
        val text = files.joinToString { it.readText() }
        assertTrue(text.contains("line 31 "))
        // The newest line survives, but the oldest file was deleted.
        assertFalse(text.contains("line 0 "))
        // A file that was rotated away ends with a closing marker.
        assertTrue(files.first().readText().endsWith("==== End of File ===="))
    }

    @Test
    fun libraryLinesReachAFileLoggerAddedToMinevelLogger() {
        val logger = FileLogger(app)
        MinevelLogger.addShareLogger(logger)
        try {
            // Decoding the invalid input "a" makes the library log a DEBUG line through
            // MinevelLogger.
            MinevelUtil.decodeFromBase64("a")
        } finally {
            MinevelLogger.removeShareLogger(logger)
        }
        val text = logger.destroyAndWait().single().readText()

        assertTrue(text, text.contains("DEBUG  [Minevel]: decode base64 failed: a\n"))
        // The line is in Logcat exactly once, which shows that MinevelLogger did not also write it
        // while a logger was attached.
        assertEquals(1, ShadowLog.getLogsForTag("Minevel").count { it.msg.startsWith("decode base64 failed: a") })
    }
}
