/*
 * Checks that EllarixTrackScreen turns host lifecycle events into screen-visit events posted to a
 * local EllarixCollector. Each test connects the SDK core to the collector, composes the tracked
 * screen inside a TestScreen and drives lifecycle events. It then waits for an exact count of
 * events and compares their fields.
 */
package io.ellarix.sdk.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle.Event.ON_CREATE
import androidx.lifecycle.Lifecycle.Event.ON_DESTROY
import androidx.lifecycle.Lifecycle.Event.ON_PAUSE
import androidx.lifecycle.Lifecycle.Event.ON_RESUME
import androidx.lifecycle.Lifecycle.Event.ON_START
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import io.ellarix.sdk.TestScreen
import io.ellarix.sdk.await
import io.ellarix.sdk.connectDefaultCore
import io.ellarix.sdk.field
import io.ellarix.stubs.EllarixCollector
import kotlin.test.Test
import kotlin.test.assertEquals

class TrackScreenTest {
    @Test
    fun lifecycleSendsOneVisitFromCreatedToDestroyed() = EllarixCollector().use { collector ->
        connectDefaultCore(collector)
        TestScreen { EllarixTrackScreen("Home") }.use { screen ->
            screen.drive(ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY)
        }
        val events = collector.await(6)
        assertEquals(listOf("CREATED", "STARTED", "RESUMED", "PAUSED", "STOPPED", "DESTROYED"), events.field("state"))
        assertEquals(1, events.field("visitId").toSet().size)
        // Only the last three events carry timeInMs, so elapsed time is reported from PAUSED on.
        assertEquals(listOf(false, false, false, true, true, true), events.field("timeInMs").map { it != null })
    }

    @Test
    fun leavingCompositionEndsTheVisit() = EllarixCollector().use { collector ->
        connectDefaultCore(collector)
        var shown by mutableStateOf(true)
        TestScreen { if (shown) EllarixTrackScreen("Details") }.use { screen ->
            screen.drive(ON_CREATE, ON_START, ON_RESUME)
            screen.change { shown = false }
            screen.drive(ON_PAUSE, ON_STOP, ON_DESTROY)
        }
        // PAUSED is absent because the composable leaves composition after RESUMED, so the later
        // pause adds no event, yet STOPPED and DESTROYED are still expected.
        assertEquals(listOf("CREATED", "STARTED", "RESUMED", "STOPPED", "DESTROYED"), collector.await(5).field("state"))
    }
}
