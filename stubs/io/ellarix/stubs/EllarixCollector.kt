// Stand-in for the Ellarix server, not the real service: a small collector that takes the SDK's
// event posts on a loopback port, refuses a post without an API key, and records and prints each
// event it received.
package io.ellarix.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class EllarixCollector : AutoCloseable {
    /** One accepted post: its kind (the last path segment), the key and version it came with, and the event. */
    data class Received(val kind: String, val apiKey: String, val version: String?, val event: JsonObject)

    val received = CopyOnWriteArrayList<Received>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address to give the SDK's ellarix.url setting. */
    val url: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/events/") { exchange ->
            val apiKey = exchange.requestHeaders.getFirst("X-Ellarix-Key")
            val body = exchange.requestBody.readBytes().decodeToString()
            val status = if (exchange.requestMethod != "POST" || apiKey.isNullOrEmpty()) {
                401
            } else {
                val kind = exchange.requestURI.path.substringAfterLast('/')
                val entry = Received(kind, apiKey, exchange.requestHeaders.getFirst("X-Ellarix-Version"), Json.parseToJsonElement(body).jsonObject)
                received += entry
                println("collector: $kind ${entry.event}")
                202
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
