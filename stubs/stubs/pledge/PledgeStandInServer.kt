// Stand-in for the Pledge API's organization search (GET /v1/organizations?q=): a local HTTP server answering from charities.json, for running and testing without the network.
package stubs.pledge

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object PledgeStandInServer {
    private var server: HttpServer? = null

    /** Starts the server on 127.0.0.1 (a free port), points "pledge.api.url" at it and returns its base URL. */
    @Synchronized
    fun start(): String {
        stop()
        val charities = JSONArray(javaClass.getResource("charities.json")!!.readText())
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/v1/organizations") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&')
                .firstOrNull { it.startsWith("q=") }?.let { URLDecoder.decode(it.substring(2), "UTF-8").trim() }.orEmpty()
            val results = JSONArray()
            for (i in 0 until charities.length()) {
                val c = charities.getJSONObject(i)
                if (c.getString("name").contains(query, true) || c.getString("mission").contains(query, true)) results.put(c)
            }
            val body = JSONObject().put("results", results).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        s.start()
        server = s
        val base = "http://127.0.0.1:${s.address.port}"
        System.setProperty("pledge.api.url", base)
        return base
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }
}
