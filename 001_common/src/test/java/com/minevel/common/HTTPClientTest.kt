/*
 * Runs HTTPClient against a local HttpServer to check headers, the JSON body of a POST, and which
 * answers end in IOException.
 */
package com.minevel.common

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HTTPClientTest {
    /**
     * Port 0 makes the OS pick a free port; url() reads it back from the server's address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val request = exchange.requestBody.readBytes().decodeToString()
            // Routes by path: echo the request header, echo the body, a non-200 success, a
            // non-JSON body, and 404 for anything else.
            val (status, body) = when (exchange.requestURI.path) {
                "/header" -> 200 to JSONObject().put("header", exchange.requestHeaders.getFirst("X-Test")).toString()
                "/echo" -> 200 to request
                "/created" -> 201 to "{}"
                "/text" -> 200 to "not json"
                else -> 404 to "{}"
            }
            val bytes = body.toByteArray()
            // The declared length matches the body, so the client reads the whole answer.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    private fun url(path: String) = URL("http://127.0.0.1:${server.address.port}$path")

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun getAndPostParseA200Answer() = runBlocking {
        val client = HTTPClient()
        // Headers in the map are sent with the request; the server returns X-Test inside JSON.
        assertEquals("h", client.get(url("/header"), mapOf("X-Test" to "h"), JSONResponseParser()).getString("header"))
        // The JSON body is posted and echoed back, so parsing gives the same object.
        assertEquals(1, client.post(url("/echo"), null, JSONObject().put("a", 1), JSONResponseParser()).getInt("a"))
    }

    @Test
    fun anotherStatusAFailedConnectionOrABadBodyThrowIOException() {
        val client = HTTPClient()
        // Only 200 is accepted: 201 throws, and so does a 200 whose body is not JSON.
        for (path in listOf("/created", "/text")) {
            assertThrows(path, IOException::class.java) { runBlocking { client.get(url(path), null, JSONResponseParser()) } }
        }
        // A 404 throws IOException.
        assertThrows(IOException::class.java) { runBlocking { client.post(url("/missing"), null, null, JSONResponseParser()) } }
        // An empty body has no line to parse.
        assertThrows(IOException::class.java) { runBlocking { client.post(url("/echo"), null, null, JSONResponseParser()) } }
        // The URL is built while the server still runs; the request is made after it stops.
        val closed = url("/header")
        server.stop(0)
        // A refused connection also reaches the caller as IOException.
        assertThrows(IOException::class.java) { runBlocking { client.get(closed, null, JSONResponseParser()) } }
    }
}
