/*
 * Tests the lifecycle states that EllarixScreenHost sends. Content inside the scene is reported
 * VISIBLE after RESUMED, and a visibility reporter inside the host can report HIDDEN on its own.
 * Each test ends by pausing, and the collected states are compared in order.
 */
package io.ellarix.sdk.compose

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.Event.ON_PAUSE
import io.ellarix.sdk.Block
import io.ellarix.sdk.TestScreen
import io.ellarix.sdk.await
import io.ellarix.sdk.connectDefaultCore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.ellarix.sdk.field
import io.ellarix.stubs.EllarixCollector
import kotlin.test.Test
import kotlin.test.assertEquals

class ScreenHostTest {
    @Test
    fun contentInsideTheWindowIsReportedVisible() = EllarixCollector().use { collector ->
        connectDefaultCore(collector)
        TestScreen(Lifecycle.State.RESUMED) {
            EllarixScreenHost("Feed", "compose", rememberCount = -1, effectCount = -1) { Block() }
        }.use { screen ->
            // The layout visibility is debounced: render until it is reported.
            repeat(100) { if (collector.received.size < 4) Thread.sleep(20).also { screen.render() } }
            // The loop has waited for up to four events, through VISIBLE; pausing adds HIDDEN and
            // then PAUSED.
            screen.drive(ON_PAUSE)
        }
        // await waits up to ten seconds for all six events to arrive.
        assertEquals(listOf("CREATED", "STARTED", "RESUMED", "VISIBLE", "HIDDEN", "PAUSED"), collector.await(6).field("state"))
    }

    @Test
    fun visibilityReporterReachesTheHostsHandle() = EllarixCollector().use { collector ->
        connectDefaultCore(collector)
        // This is the reported block's side in pixels; setting it to 0 leaves that block with no
        // visible area.
        var reportedSize by mutableStateOf(50)
        TestScreen(Lifecycle.State.RESUMED) {
            EllarixScreenHost("Tabs", "compose", -1, -1) {
                // The first block keeps the host's own bounds unchanged, so only the reporter says hidden.
                Block()
                // The reporter is remembered inside the host, which is how its reports reach the
                // host.
                Block(Modifier.ellarixTrackGlobalPositionVisibility(rememberEllarixVisibilityReporter()), reportedSize)
            }
        }.use { screen ->
            screen.change { reportedSize = 0 }
            // Only one HIDDEN is expected: the resize to zero produced it, and the pause adds
            // PAUSED.
            screen.drive(ON_PAUSE)
        }
        assertEquals(listOf("CREATED", "STARTED", "RESUMED", "VISIBLE", "HIDDEN", "PAUSED"), collector.await(6).field("state"))
    }
}
