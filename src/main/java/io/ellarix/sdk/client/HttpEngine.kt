package io.ellarix.sdk.client

import java.util.concurrent.CompletableFuture

/** Carries the SDK's requests to the server. */
public interface HttpEngine {
    /** Posts [body] as JSON to [url] without blocking the caller; completes with the status code. */
    public fun post(url: String, headers: Map<String, String>, body: String): CompletableFuture<Int>
}
