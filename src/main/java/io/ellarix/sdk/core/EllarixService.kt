package io.ellarix.sdk.core

import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.data.timeline.UiPerformance
import io.ellarix.data.timeline.VisitId
import io.ellarix.sdk.EllarixCore
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Sends the SDK's events as JSON to the server through the core's engine, with the API key and
 * version. Before the core connects an event is logged and dropped; a failed send is logged.
 */
public class EllarixService internal constructor(private val core: EllarixCore) {

    /**
     * A random UUID, so every call gives a fresh visit id.
     */
    public fun newVisitId(): VisitId = VisitId(UUID.randomUUID().toString())

    public fun sendScreenLifecycleEvent(event: ScreenLifecycle) {
        send("screen-lifecycle", Json.encodeToString(event))
    }

    public fun sendUiPerformanceEvent(event: UiPerformance) {
        send("ui-performance", Json.encodeToString(event))
    }

    private fun send(kind: String, json: String) {
        // The connection is read once, so a reconnect during a send cannot mix the URL of one
        // connection with the key of another.
        val connection = core.connection
        if (connection == null) {
            core.logger.d("not connected, $kind event dropped: $json")
            return
        }
        connection.engine.post(
            "${connection.serverUrl}/events/$kind",
            mapOf(API_KEY_HEADER to connection.apiKey, VERSION_HEADER to connection.version),
            json,
        ).whenComplete { status, error ->
            if (error != null || status !in 200..299) core.logger.e("$kind event not sent, status $status", error)
        }
    }

    private companion object {
        const val API_KEY_HEADER = "X-Ellarix-Key"
        const val VERSION_HEADER = "X-Ellarix-Version"
    }
}
