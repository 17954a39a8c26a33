package io.ellarix.sdk.client.native_

import io.ellarix.sdk.client.HttpEngine
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors

/**
 * Posts with the JDK's HTTP client on one background thread, so the caller never waits and the
 * events leave in the order they were sent.
 */
public class NativeHttpEngine : HttpEngine {
    private val client = HttpClient.newHttpClient()
    /**
     * A single thread keeps posts in the order they were sent; the daemon flag keeps a pending
     * send from holding the JVM open.
     */
    private val sender = Executors.newSingleThreadExecutor { Thread(it, "ellarix-http").apply { isDaemon = true } }

    override fun post(url: String, headers: Map<String, String>, body: String): CompletableFuture<Int> =
        CompletableFuture.supplyAsync({
            val request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
            headers.forEach { (name, value) -> request.header(name, value) }
            // The response body is discarded and only the status is used; a send that throws fails
            // the returned future instead.
            client.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode()
        }, sender)
}
