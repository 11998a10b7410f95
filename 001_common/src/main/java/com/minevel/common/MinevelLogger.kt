/*
 * Provides the library's Logcat logging and lets the app attach its own loggers that receive the
 * same lines. ShareLogger formats each call with its args and writes it to Logcat under one fixed
 * tag. The Loggers companion is itself a ShareLogger that the library calls directly. Once the app
 * adds loggers, it hands every line to each of them instead of writing it itself.
 */
package com.minevel.common

import android.util.Log
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

class MinevelLogger {

    /**
     * Writes each line to Logcat; subclasses such as [FileLogger] also keep it elsewhere.
     */
    open class ShareLogger {
        /**
         * A stack trace, when given, goes on the lines after the message. For example, e(t) writes
         * an empty message followed by a newline and the trace.
         */
        open fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            Log.println(priority, tag, if (t == null) message else "$message\n${Log.getStackTraceString(t)}")
        }

        fun d(message: String?, vararg args: Any?) = log(Log.DEBUG, TAG, format(message, args), null)

        fun d(t: Throwable?, message: String?, vararg args: Any?) = log(Log.DEBUG, TAG, format(message, args), t)

        fun w(message: String?, vararg args: Any?) = log(Log.WARN, TAG, format(message, args), null)

        fun w(t: Throwable?, message: String?, vararg args: Any?) = log(Log.WARN, TAG, format(message, args), t)

        fun e(t: Throwable?) = log(Log.ERROR, TAG, "", t)

        /**
         * The wtf variants are open so that subclasses can treat ASSERT lines differently; the d,
         * w and e helpers cannot be overridden.
         */
        open fun wtf(message: String?, vararg args: Any?) = log(Log.ASSERT, TAG, format(message, args), null)

        open fun wtf(t: Throwable?, message: String?, vararg args: Any?) = log(Log.ASSERT, TAG, format(message, args), t)

        open fun wtf(t: Throwable?) = log(Log.ASSERT, TAG, "", t)

        open fun destroy() {}

        /**
         * With no args the message is used as it is, so a lone "%" in it is safe. With args,
         * Locale.US fixes digit and decimal formatting, so "second %d" with 2 gives "second 2".
         */
        private fun format(message: String?, args: Array<out Any?>): String =
            if (args.isEmpty()) message.orEmpty() else String.format(Locale.US, message.orEmpty(), *args)
    }

    /**
     * The library's own logger. While the app has added no [ShareLogger], lines go to Logcat here;
     * otherwise each added logger gets them, and writes them to Logcat itself.
     */
    companion object Loggers : ShareLogger() {
        private const val TAG = "Minevel"

        /**
         * Copy-on-write lets log iterate over a snapshot while other threads add or remove
         * loggers, without a ConcurrentModificationException.
         */
        private val shareLoggers = CopyOnWriteArrayList<ShareLogger>()

        fun addShareLogger(logger: ShareLogger) {
            // A logger added twice is kept once, so it never gets the same line twice.
            shareLoggers.addIfAbsent(logger)
        }

        fun removeShareLogger(logger: ShareLogger) {
            shareLoggers.remove(logger)
        }

        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // Logcat is written here only when the list is empty. Otherwise each added logger
            // decides where the line goes.
            if (shareLoggers.isEmpty()) super.log(priority, tag, message, t)
            else shareLoggers.forEach { it.log(priority, tag, message, t) }
        }
    }
}
