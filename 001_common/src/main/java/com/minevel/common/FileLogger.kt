/*
 * Writes log lines to size-limited files in the app's cache folder, doing all file work on one
 * background HandlerThread. Logging, wtf, flush and the init job all go through execute, and
 * destroy posts to the same thread, so the stream, size counter and package-info fields are only
 * touched there. The init job reads the process name and package info, then prepare opens the
 * first file. log appends formatted lines and calls prepare when the next line would reach
 * MAX_FILE_SIZE; prepare then trims old files to MAX_TOTAL_SIZE. Buffered bytes are flushed 15
 * seconds after the last write, on wtf, or on destroy, which closes the stream and quits the
 * thread.
 */
package com.minevel.common

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("SameParameterValue")
class FileLogger(context: Context) : MinevelLogger.ShareLogger() {
    companion object {
        const val MAX_TOTAL_SIZE = 10 * 1024 * 1024 // 10MB
        const val MAX_FILE_SIZE = MAX_TOTAL_SIZE / 10 // 1MB

        private const val DELAY_FLUSH = 15_000L  // 15 sec

        private const val FOLDER_NAME = "minevel-log"

        private const val FILENAME_EXTENSION = ".log"
        /**
         * The millisecond field keeps successive file names distinct, and the US locale keeps the
         * digits ASCII.
         */
        private val FILE_NAME_FORMAT = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US)
        private const val MAIN_PROCESS_NAME = "main"

        private val DATETIME_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        /**
         * Indexed directly by priority: indices 2 to 7 match Log.VERBOSE to Log.ASSERT, and each
         * tag is padded to six characters so the columns line up.
         */
        private val PRIORITY_TAGS = arrayOf("", "", "VERB  ", "DEBUG ", "INFO  ", "WARN  ", "ERROR ", "ASSERT")
    }

    /**
     * externalCacheDir is null when external storage is unavailable, so the internal cache
     * directory is used instead.
     */
    val logFolder = File(context.externalCacheDir ?: context.cacheDir, FOLDER_NAME)
    private val pid = android.os.Process.myPid()
    private var destroyed = AtomicBoolean(false)

    private val workerThread = HandlerThread(this::class.java.simpleName).apply { start() }
    private val workerHandler = Handler(workerThread.looper)

    /**
     * A null outputStream means no file is open, and log then drops its lines.
     */
    private var currentFile: File? = null
    private var currentFileSize: Long = 0L
    private var outputStream: OutputStream? = null

    /**
     * Empty until the init job runs on the worker thread; it forms the end of every file name.
     */
    private var filenameTail = ""
    private var packageVersionInfo: String? = null
    private var packageUid: String? = null
    private var packageFirstInstallTime: String? = null
    private var packageLastUpdateTime: String? = null

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        super.log(priority, tag, message, t)

        // Read on the caller's thread, because inside the posted job myTid would return the
        // worker's id.
        val tid = android.os.Process.myTid()
        execute {
            // Produces lines such as "<time> [1234-1240] INFO   [Net]: connected".
            val content = String.format(
                Locale.US, "%s [%d-%d] %s [%s]: %s\n",
                DATETIME_FORMAT.format(Date()), pid, tid, PRIORITY_TAGS[priority], tag, message
            )
            val data = content.toByteArray()
            // Rotation is checked before writing: with 1,048,000 bytes written and a 600-byte
            // line, 1,048,600 >= 1,048,576, so the line goes into a new file.
            if (currentFileSize + data.size >= MAX_FILE_SIZE) {
                prepare()
            }

            outputStream?.let { stream ->
                stream.write(data)
                currentFileSize += data.size

                // Re-posting on every write moves the flush to 15 seconds after the last line of a
                // burst.
                workerHandler.removeCallbacks(flushRunnable)
                workerHandler.postDelayed(flushRunnable, DELAY_FLUSH)
            }
        }
    }

    override fun wtf(message: String?, vararg args: Any?) {
        super.wtf(message, *args)
        // The flush is queued behind any work already on the worker queue.
        execute { flush() }
    }

    override fun wtf(t: Throwable?, message: String?, vararg args: Any?) {
        super.wtf(t, message, *args)
        execute { flush() }
    }

    override fun wtf(t: Throwable?) {
        super.wtf(t)
        execute { flush() }
    }

    override fun destroy() {
        // A second call only logs a note.
        if (destroyed.get()) {
            internalLog("destroy and already destroyed", emptyArray())
            return
        }
        destroyed.set(true)

        // Posted directly, as execute and flush() drop work once destroyed; it runs after the
        // lines queued before it.
        workerHandler.post {
            internalLog("destroy", emptyArray())

            flushRunnable.run()

            try {
                outputStream?.close()
            } catch (t: Throwable) {
                internalLog("close output stream failed: %s", arrayOf(currentFile, t))
            } finally {
                outputStream = null
            }

            // quitSafely runs messages already due and discards delayed ones such as a pending
            // flushRunnable, which is harmless because the stream has just been flushed.
            workerThread.quitSafely()
        }
    }

    fun flush() {
        // A pending delayed flush is removed because this explicit flush replaces it.
        workerHandler.removeCallbacks(flushRunnable)
        execute { flushRunnable.run() }
    }

    private val flushRunnable = Runnable {
        outputStream?.flush()
    }

    /**
     * Must run on the worker thread. It ends the current file with a trailer, opens a new file
     * named by time and process, writes a header and then trims the folder.
     */
    private fun prepare() {
        try {
            outputStream?.write("\n==== End of File ====".toByteArray())
            flush()

            outputStream?.close()
        } catch (t: Throwable) {
            internalLog("close stream failed: %s", arrayOf(currentFile, t))
        } finally {
            outputStream = null
        }

        // create new file
        val newFile = File(logFolder, "${FILE_NAME_FORMAT.format(Date())}_$filenameTail$FILENAME_EXTENSION")
        // A name clash within the same millisecond deletes the older file so that createNewFile
        // can succeed.
        if (newFile.exists()) {
            if (newFile.delete()) internalLog("delete active file: %s", arrayOf(newFile))
            else internalLog("delete active file failed: %s", arrayOf(newFile))
        }
        if (!newFile.createNewFile()) {
            internalLog("create new file failed: %s", arrayOf(newFile))
            // outputStream stays null and currentFileSize is unchanged, so lines are dropped until
            // the size check in log calls prepare again.
            return
        }
        internalLog("create new file: %s", arrayOf(newFile))

        // create new stream
        try {
            // Header bytes count toward the file size.
            currentFileSize = 0L
            currentFile = newFile
            outputStream = BufferedOutputStream(FileOutputStream(newFile))

            // Package fields print as "null" if the lookup in init failed.
            val msg1 = String.format("==== Build=%s, Version=%s, UID=%s, API=%d, Model=%s ====\n",
                "release", packageVersionInfo, packageUid, Build.VERSION.SDK_INT, Build.MODEL).toByteArray()
            val msg2 = String.format("==== Installed=%s, Updated=%s ====\n\n", packageFirstInstallTime,
                packageLastUpdateTime).toByteArray()
            listOf(msg1, msg2).forEach {
                outputStream?.write(it)
                currentFileSize += it.size
            }

            flush()
        } catch (t: Throwable) {
            internalLog("create output stream failed: %s", arrayOf(newFile, t))
            outputStream = null
        }

        // Trimming runs after the new file exists, so the newest file is counted first.
        deleteFiles()
    }

    /**
     * Keeps the newest files while the running total stays under the limit. Example with 1 MB
     * files: nine files total 9 MB, and the tenth brings the total to 10 MB, which is >= the
     * limit, so the tenth and every older file are deleted.
     */
    private fun deleteFiles() {
        // by date, new to old
        val cacheFiles = logFolder.listFiles()
            ?.sortedByDescending { it.lastModified() }

        // delete old files
        var isExceedLimit = false
        var keptSize = 0L
        cacheFiles?.forEach { file ->
            val size = file.length()

            if (keptSize + size >= MAX_TOTAL_SIZE) {
                isExceedLimit = true
            }

            if (isExceedLimit) {
                if (file.delete()) internalLog("delete cache file: %s", arrayOf(file))
                else internalLog("delete cache file failed: %s", arrayOf(file))
                keptSize -= size
            } else {
                keptSize += size
            }
        }
    }

    /**
     * Examples: "com.x.app" becomes "" and then "main"; "com.x.app:push" becomes "push"; a name
     * that lacks the package prefix is kept whole.
     */
    private fun getFilenameTail(context: Context): String {
        fun String.toNameTail(): String = when {
            this.isEmpty() -> MAIN_PROCESS_NAME
            this.startsWith(":") || this.startsWith(".") -> this.substring(1)
            else -> this
        }

        val processName = getProcessName(context)
        val normalizeProcessName = if (processName != null && processName.startsWith(context.packageName)) {
            processName.substring(context.packageName.length)
        } else {
            processName
        }

        return (normalizeProcessName ?: "").toNameTail()
    }

    @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    private fun getProcessName(context: Context): String? {
        try {
            val activityThreadClazz = Class.forName("android.app.ActivityThread")
            val m = activityThreadClazz.getDeclaredMethod("currentActivityThread")
            val activityThread = m.invoke(null)
            if (activityThread != null) {
                val methodProcessName = activityThreadClazz.getDeclaredMethod("getProcessName")
                val processName = methodProcessName.invoke(activityThread)
                return if (processName is String) processName else null
            }
        } catch (t: Throwable) {
            internalLog("get process name fail", arrayOf(t))

            // return name from ActivityManager
            val pid = android.os.Process.myPid()
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (manager != null) {
                val processes = manager.runningAppProcesses
                if (processes == null) {
                    internalLog("unable to get running processes", emptyArray())
                } else {
                    processes.forEach { processInfo ->
                        if (processInfo.pid == pid) {
                            return processInfo.processName
                        }
                    }
                }
            }
        }

        return ""
    }

    private fun internalLog(format: String, args: Array<out Any?>, throwable: Throwable? = null) {
        // Calls the parent's log rather than this class's override, so the logger's own messages
        // are not written into the log files.
        super.log(Log.DEBUG, this::class.java.simpleName, String.format(format, *args), throwable)
    }

    private fun execute(runnable: Runnable) {
        if (destroyed.get()) return

        // Running inline on the worker thread lets nested calls, such as flush inside prepare,
        // finish in order instead of being queued after later work.
        if (Looper.myLooper() == workerThread.looper) runnable.run()
        else workerHandler.post(runnable)
    }

    /**
     * This is the first job posted to the worker thread, so the file name tail and package info
     * are set before any log line is written.
     */
    init {
        @Suppress("LeakingThis")
        execute {
            filenameTail = getFilenameTail(context)

            // basic and fixed info
            try {
                val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
                } else {
                    context.packageManager.getPackageInfo(context.packageName, 0)
                }
                packageVersionInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    "${packageInfo.versionName}(${packageInfo.longVersionCode})"
                } else {
                    "${packageInfo.versionName}(${packageInfo.versionCode})"
                }
                // A null applicationInfo gives the string "null".
                packageUid = packageInfo.applicationInfo?.uid.toString()
                packageFirstInstallTime = DATETIME_FORMAT.format(Date(packageInfo.firstInstallTime))
                packageLastUpdateTime = DATETIME_FORMAT.format(Date(packageInfo.lastUpdateTime))
            } catch (t: Throwable) {
                /* no-op */
            }

            if (!logFolder.exists()) {
                if (!logFolder.mkdirs()) {
                    internalLog("create log folder failed: %s", arrayOf(logFolder))
                    // Without the folder, prepare never runs and every later line is dropped.
                    return@execute
                }
            }

            prepare()
            internalLog(
                "create file logger: %s, maxSize=%d, singleSize=%d",
                arrayOf<Any?>(filenameTail, MAX_TOTAL_SIZE, MAX_FILE_SIZE)
            )
        }
    }
}
