/*
 * Parses a response body into a JSONObject, reporting any read or parse failure as IOException.
 */
package com.minevel.common

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONObject

class JSONResponseParser : ResponseParser<JSONObject> {

    @Throws(IOException::class)
    override fun parse(inputStream: InputStream): JSONObject {
        try {
            val reader = BufferedReader(InputStreamReader(inputStream))
            // Only the first line is read, so the JSON must arrive on one line; an empty body also
            // fails.
            return JSONObject(reader.readLine())
        } catch (e: Exception) {
            throw IOException("Response cannot be parsed to JSON")
        }
    }
}
