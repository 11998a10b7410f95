/*
 * Runs blocking GET and POST requests over HttpURLConnection on a coroutine dispatcher and hands
 * the body to a ResponseParser that builds the caller's type. Each call opens its own connection,
 * applies the optional headers and shared timeouts, treats any status but 200 as failure, and
 * disconnects in finally after parsing.
 */
package com.minevel.common

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Defaults to Dispatchers.IO so blocking socket work leaves the caller's thread; another
 * dispatcher can be passed in.
 */
class HTTPClient(private val dispatcher: CoroutineDispatcher = Dispatchers.IO) {

    companion object {

        /**
         * Connect timeout is 10 s and read timeout 30 s, in the milliseconds HttpURLConnection
         * expects.
         */
        const val CONN_TIMEOUT_MILLIS = 10 * 1000
        const val READ_TIMEOUT_MILLIS = 30 * 1000
    }

    suspend fun<T> get(
        url: URL,
        headers: Map<String, String>?,
        responseParser: ResponseParser<T>
    ): T = withContext(dispatcher) {
        var conn: HttpURLConnection? = null
        try {
            conn = url.openConnection() as HttpURLConnection
            headers?.forEach {
                conn.setRequestProperty(it.key, it.value)
            }
            conn.requestMethod = "GET"
            conn.connectTimeout = CONN_TIMEOUT_MILLIS
            conn.readTimeout = READ_TIMEOUT_MILLIS
            conn.connect()

            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("RESTClient request error")
            }

            // Parsing runs before finally disconnects, so the parser must read all it needs from
            // the stream before returning.
            responseParser.parse(conn.inputStream)
        } catch (e: Exception) {
            // Every failure, whether a non-200 status, a timeout or a parser error, reaches the
            // caller as IOException carrying the original as cause.
            throw IOException("HTTPClient request error", e)
        } finally {
            conn?.disconnect()
        }
    }

    suspend fun<T> post(url: URL, headers: Map<String, String>?, request: JSONObject?, responseParser: ResponseParser<T>): T = withContext(dispatcher) {
        var conn: HttpURLConnection? = null
        try {
            conn = url.openConnection() as HttpURLConnection
            headers?.forEach {
                conn.setRequestProperty(it.key, it.value)
            }
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = CONN_TIMEOUT_MILLIS
            conn.readTimeout = READ_TIMEOUT_MILLIS

            // Getting outputStream opens the connection, and reading responseCode sends the body
            // and waits for the reply.
            conn.outputStream?.use {
                // A null request is sent as an empty body
                request?.toString()?.toByteArray()?.let { bytes -> it.write(bytes) }
            }

            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTPClient request error")

            responseParser.parse(conn.inputStream)
        } catch (e: Exception) {
            throw IOException("HTTPClient request error", e)
        } finally {
            conn?.disconnect()
        }
    }
}
