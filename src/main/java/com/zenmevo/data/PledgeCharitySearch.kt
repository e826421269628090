/*
 * Runs a blocking HTTP GET on the IO dispatcher and parses the "results" array of the JSON body
 * into PledgeCharity values. The connection is disconnected in every case.
 */
package com.zenmevo.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Charity search through the Pledge API's organization search. The base URL is the system
 * property "pledge.api.url", the public API by default.
 */
class PledgeCharitySearch {
    suspend fun search(query: String): List<PledgeCharity> = withContext(Dispatchers.IO) {
        val base = System.getProperty("pledge.api.url", "https://api.pledge.to")
        // The query is URL-encoded, so spaces or "&" stay inside the q parameter.
        val connection = URL("$base/v1/organizations?q=${URLEncoder.encode(query, "UTF-8")}")
            .openConnection() as HttpURLConnection
        try {
            // Any status other than 200 throws IOException carrying the code, rather than
            // returning an empty list.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            val results = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                .getJSONArray("results")
            (0 until results.length()).map { i ->
                val o = results.getJSONObject(i)
                // A missing id or name throws JSONException. A missing mission or profile_url
                // becomes an empty string.
                PledgeCharity(o.getString("id"), o.getString("name"), o.optString("mission"), o.optString("profile_url"))
            }
        } finally {
            connection.disconnect()
        }
    }
}
