/*
 * Writes the library's log lines to Logcat under one fixed tag, with optional args and a stack
 * trace.
 */
package com.minevel.common

import android.util.Log
import java.util.Locale

class MinevelLogger {

    /**
     * The library's logger: every line goes to Logcat, formatted with its args.
     */
    companion object Loggers {
        private const val TAG = "Minevel"

        /**
         * The public helpers only format and pass on a priority. Only log writes to Logcat.
         */
        fun d(message: String?, vararg args: Any?) = log(Log.DEBUG, format(message, args), null)

        fun d(t: Throwable?, message: String?, vararg args: Any?) = log(Log.DEBUG, format(message, args), t)

        fun w(message: String?, vararg args: Any?) = log(Log.WARN, format(message, args), null)

        fun e(t: Throwable?) = log(Log.ERROR, "", t)

        private fun log(priority: Int, message: String, t: Throwable?) {
            // When a throwable is given, its stack trace follows the message after a newline; e(t)
            // writes just a newline and the trace.
            Log.println(priority, TAG, if (t == null) message else "$message\n${Log.getStackTraceString(t)}")
        }

        /**
         * With no args the message is used as it is. With args, Locale.US keeps number formatting
         * the same on every device.
         */
        private fun format(message: String?, args: Array<out Any?>): String =
            if (args.isEmpty()) message.orEmpty() else String.format(Locale.US, message.orEmpty(), *args)
    }
}
