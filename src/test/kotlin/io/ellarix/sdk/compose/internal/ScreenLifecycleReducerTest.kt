/*
 * Unit tests for the step function, which takes a ScreenPhase and a LifecycleInput and returns the
 * next phase plus the events to emit. The drive helper folds a sequence of inputs starting from
 * Uninitialized and records each emission as its state and visit id. Each test then asserts both
 * the final phase and the exact emission order.
 */
package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.VisitId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.time.TimeSource

class ScreenLifecycleReducerTest {
    private val visible = LifecycleInput.Visibility(true, TimeSource.Monotonic.markNow())

    /** Feeds [inputs] to the reducer from a fresh phase, offering visit id vN for the Nth input. */
    private fun drive(vararg inputs: LifecycleInput): Pair<ScreenPhase, List<String>> {
        var phase: ScreenPhase = ScreenPhase.Uninitialized
        val emitted = mutableListOf<String>()
        inputs.forEachIndexed { index, input ->
            val step = step(phase, input, NewVisit(VisitId("v$index"), TimeSource.Monotonic.markNow()))
            phase = step.phase
            step.emissions.forEach { emitted += "${it.state}:${it.visit.visitId.value}" }
        }
        return phase to emitted
    }

    @Test
    fun signalsBeforeAVisitEmitNothing() {
        val (phase, emitted) = drive(LifecycleInput.OnPause, LifecycleInput.OnStop, LifecycleInput.OnDestroy, visible)
        // Neither lifecycle signals nor a visibility change open a visit from the uninitialized
        // phase.
        assertEquals(ScreenPhase.Uninitialized, phase)
        assertEquals(emptyList(), emitted)
    }

    @Test
    fun repeatedSignalsAreIdempotentAndAReopenKeepsTheVisit() {
        val (phase, emitted) = drive(
            LifecycleInput.OnCreate, LifecycleInput.OnCreate, LifecycleInput.OnStart, LifecycleInput.OnStart,
            LifecycleInput.OnResume, LifecycleInput.OnResume, LifecycleInput.OnPause, LifecycleInput.OnPause,
            LifecycleInput.OnResume,
        )
        // Each duplicate collapses to one event, and the final resume reuses v0 even though drive
        // offered v8 for it.
        assertEquals(listOf("CREATED:v0", "STARTED:v0", "RESUMED:v0", "PAUSED:v0", "RESUMED:v0"), emitted)
        assertNotNull(assertIs<ScreenPhase.Active>(phase).visit.resumedAt)
    }

    @Test
    fun closingAVisibleVisitEmitsHiddenFirstAndTerminationIsFinal() {
        val (phase, emitted) = drive(
            LifecycleInput.OnResume, visible, visible, LifecycleInput.OnPause, visible, LifecycleInput.OnStop,
            LifecycleInput.OnStop, LifecycleInput.OnStart, LifecycleInput.OnDestroy, LifecycleInput.OnResume,
        )
        // Traced: the second visible and the visible after pause add nothing, OnPause emits HIDDEN
        // then PAUSED, the repeated OnStop adds nothing, and OnResume after DESTROYED is ignored.
        assertEquals(
            listOf("RESUMED:v0", "VISIBLE:v0", "HIDDEN:v0", "PAUSED:v0", "STOPPED:v0", "STARTED:v0", "DESTROYED:v0"),
            emitted,
        )
        assertIs<ScreenPhase.Terminated>(phase)
    }
}
