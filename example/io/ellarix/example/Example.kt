// The README's example: an app's part, run against the stand-in collector from stubs/.
package io.ellarix.example

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import io.ellarix.data.timeline.ScreenType
import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.EllarixCoreSDK
import io.ellarix.sdk.compose.EllarixScreenHost
import io.ellarix.sdk.compose.EllarixTrackScreen
import io.ellarix.sdk.compose.internal.beginNavigationScreenVisit
import io.ellarix.sdk.compose.internal.finishNavigationScreenVisit
import io.ellarix.stubs.EllarixCollector

@Suppress("DEPRECATION")
fun main() = EllarixCollector().use { collector ->
    System.setProperty(EllarixCore.SERVER_URL_PROPERTY, collector.url)
    // The collector's address is set first, because the core reads the ellarix.url property only
    // when it connects and refuses to connect without it.
    val sdk = EllarixCoreSDK.setup("example-key", "1.0.0")
    // Without this flag no composition metrics are sent.
    sdk.isOptionalUiTelemetryEnabled = true
    sdk.connect()

    val owner = object : LifecycleOwner {
        // createUnsafe skips the registry's main-thread checks, so plain main can drive it.
        override val lifecycle = LifecycleRegistry.createUnsafe(this)
    }
    // The lifecycle reaches RESUMED before any content is composed.
    listOf(Event.ON_CREATE, Event.ON_START, Event.ON_RESUME).forEach(owner.lifecycle::handleLifecycleEvent)
    var items by mutableStateOf(1)
    val scene = ImageComposeScene(400, 300)
    scene.setContent {
        CompositionLocalProvider(LocalLifecycleOwner provides owner) {
            EllarixTrackScreen("Home", rememberCount = 1, effectCount = 0)
            EllarixScreenHost("Feed", "compose", rememberCount = 0, effectCount = 0) {
                // The content is 40 pixels tall for one item and 120 once items becomes 3.
                val height = 40 * items
                Layout({}, Modifier) { _, _ -> layout(200, height) {} }
            }
        }
    }
    items = 3
    // Ten frames about 30 ms apart give the debounced visibility time to be reported.
    repeat(10) { scene.render(System.nanoTime()).also { Thread.sleep(30) } }
    listOf(Event.ON_PAUSE, Event.ON_STOP, Event.ON_DESTROY).forEach(owner.lifecycle::handleLifecycleEvent)
    scene.close()

    // This visit is opened and closed by hand and lasts at least 50 ms.
    val visit = sdk.beginNavigationScreenVisit("Settings", ScreenType.COMPOSE)
    Thread.sleep(50)
    sdk.finishNavigationScreenVisit(visit)

    // The SDK sends in the background: wait until nothing more arrives.
    var seen = -1
    // seen starts at -1, so the loop runs at least once; it stops when two counts taken 500 ms
    // apart match.
    while (seen != collector.received.size) seen = collector.received.size.also { Thread.sleep(500) }
    println("The collector received $seen events:")
    // Lifecycle events carry a state and metrics events carry a kind, so the elvis prints
    // whichever one the event has.
    collector.received.forEach { println("  ${it.kind} ${it.event["screenName"]} ${it.event["state"] ?: it.event["kind"]}") }
}
