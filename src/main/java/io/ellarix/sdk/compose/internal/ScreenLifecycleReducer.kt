package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.ScreenLifecycleState
import kotlin.time.TimeMark

/**
 * Applies a lifecycle [input] to the current [phase].
 *
 * Guarantees:
 * - `OnResume` always stamps `resumedAt`, also on paths that skip `OnStart`.
 * - `OnStop`/`OnPause`/`OnDestroy` before `OnResume` emit the matching final lifecycle state
 *   with the previous visit's data.
 * - Repeated lifecycle signals from the same platform stage are idempotent (no second emission).
 */
internal fun step(
    phase: ScreenPhase,
    input: LifecycleInput,
    fresh: NewVisit,
): ReducerStep = when (phase) {
    ScreenPhase.Uninitialized -> stepFromUninitialized(input = input, fresh = fresh)
    is ScreenPhase.Active -> stepFromActive(phase = phase, input = input, fresh = fresh)
    is ScreenPhase.Closed -> stepFromClosed(phase = phase, input = input, fresh = fresh)

    // Termination is the terminal phase, no input should modify the phase nor emit any state (Nothing can be done from this state)
    is ScreenPhase.Terminated -> ReducerStep(phase = phase, emissions = emptyList())
}

/** Opens the first visit of an `Uninitialized` phase. Other lifecycle signals are no-ops. */
private fun stepFromUninitialized(
    input: LifecycleInput,
    fresh: NewVisit,
): ReducerStep = when (input) {
    LifecycleInput.OnCreate -> openNewVisit(
        fresh = fresh,
        stage = ActiveStage.CREATED,
        state = ScreenLifecycleState.CREATED,
    )
    LifecycleInput.OnStart -> openNewVisit(
        fresh = fresh,
        stage = ActiveStage.STARTED,
        state = ScreenLifecycleState.STARTED,
    )
    LifecycleInput.OnResume -> openNewVisit(
        fresh = fresh,
        stage = ActiveStage.RESUMED,
        state = ScreenLifecycleState.RESUMED,
    )
    // OnPause, OnStop, OnDestroy and Visibility events should not impact phase or emit anything for an Uninitialized phase
    LifecycleInput.OnPause, LifecycleInput.OnStop,
    LifecycleInput.OnDestroy, is LifecycleInput.Visibility,
    -> ReducerStep(phase = ScreenPhase.Uninitialized, emissions = emptyList())
}

/** Reacts to lifecycle signals while a visit is active. */
private fun stepFromActive(
    phase: ScreenPhase.Active,
    input: LifecycleInput,
    fresh: NewVisit,
): ReducerStep = when (input) {
    LifecycleInput.OnCreate -> handleOnCreateWhileActive(phase = phase)
    LifecycleInput.OnStart -> handleOnStartWhileActive(phase = phase)
    LifecycleInput.OnResume -> handleOnResumeWhileActive(phase = phase, fresh = fresh)
    LifecycleInput.OnPause -> closeActiveVisit(
        visit = phase.visit,
        stage = ClosedStage.PAUSED,
        finalState = ScreenLifecycleState.PAUSED,
    )
    LifecycleInput.OnStop -> closeActiveVisit(
        visit = phase.visit,
        stage = ClosedStage.STOPPED,
        finalState = ScreenLifecycleState.STOPPED,
    )
    LifecycleInput.OnDestroy -> terminateVisit(
        visit = phase.visit,
        finalState = ScreenLifecycleState.DESTROYED,
    )
    is LifecycleInput.Visibility -> handleVisibility(phase = phase, input = input)
}

/** Reacts to lifecycle signals once the current visit has been closed. */
private fun stepFromClosed(
    phase: ScreenPhase.Closed,
    input: LifecycleInput,
    fresh: NewVisit,
): ReducerStep = when (input) {
    LifecycleInput.OnCreate -> handleOnCreateWhileClosed(phase = phase)
    LifecycleInput.OnStart -> handleOnStartWhileClosed(phase = phase)
    LifecycleInput.OnResume -> handleOnResumeWhileClosed(phase = phase, fresh = fresh)
    LifecycleInput.OnPause -> handleOnPauseWhileClosed(phase = phase)
    LifecycleInput.OnStop -> handleOnStopWhileClosed(phase = phase)
    LifecycleInput.OnDestroy -> handleOnDestroyWhileClosed(phase = phase)
    is LifecycleInput.Visibility -> handleVisibilityWhileClosed(phase = phase)
}

private fun openNewVisit(
    fresh: NewVisit,
    stage: ActiveStage,
    state: ScreenLifecycleState,
): ReducerStep {
    // resumedAt is set only when the visit opens straight into RESUMED, so a first OnResume still
    // stamps it.
    val visit = ScreenVisit(
        visitId = fresh.id,
        startedAt = fresh.startedAt,
        resumedAt = fresh.startedAt.takeIf { stage == ActiveStage.RESUMED },
    )
    val phase = ScreenPhase.Active(visit = visit, stage = stage)
    return transition(
        phase,
        ReducerEmission(state = state, visit = visit),
    )
}

/** Reopens [visit] for another cycle into the requested [stage], setting `resumedAt` to [resumedAt]. */
private fun reopenVisit(
    visit: ScreenVisit,
    stage: ActiveStage,
    state: ScreenLifecycleState,
    resumedAt: TimeMark? = null,
): ReducerStep {
    // A reopened visit starts hidden; resumedAt is null unless the caller passes one, as OnResume
    // does.
    val reopenedVisit = visit.copy(visibleAt = null, resumedAt = resumedAt)
    val phase = ScreenPhase.Active(visit = reopenedVisit, stage = stage)
    return transition(
        phase,
        ReducerEmission(state = state, visit = reopenedVisit),
    )
}

private fun closeActiveVisit(
    visit: ScreenVisit,
    stage: ClosedStage,
    finalState: ScreenLifecycleState,
): ReducerStep {
    // The closed visit keeps no visibleAt, so a later reopen cannot inherit visibility from the
    // earlier cycle.
    val closedVisit = visit.copy(visibleAt = null)
    val emissions = buildList {
        // Emit a synthetic HIDDEN before the final state if the screen had become visible at any
        // point during this visit (via `visibleAt != null`) but was never explicitly hidden before closing the visit.
        if (visit.visibleAt != null) {
            // HIDDEN carries the visit before clearing, so its visibleAt still shows when the
            // screen became visible.
            add(ReducerEmission(state = ScreenLifecycleState.HIDDEN, visit = visit))
        }
        add(ReducerEmission(state = finalState, visit = closedVisit))
    }
    return ReducerStep(
        phase = ScreenPhase.Closed(lastVisit = closedVisit, stage = stage),
        emissions = emissions,
    )
}

/** Terminates [visit], emitting a synthetic HIDDEN if it was visible. */
private fun terminateVisit(
    visit: ScreenVisit,
    finalState: ScreenLifecycleState,
): ReducerStep {
    // Same clearing as closeActiveVisit, but the phase becomes Terminated, so no input can reopen
    // it.
    val terminatedVisit = visit.copy(visibleAt = null)
    val emissions = buildList {
        // Synthetic HIDDEN before the final state if the screen had become visible at any
        // point during this visit (via `visibleAt != null`) but was never explicitly hidden before closing the visit.
        if (visit.visibleAt != null) {
            add(ReducerEmission(state = ScreenLifecycleState.HIDDEN, visit = visit))
        }
        add(ReducerEmission(state = finalState, visit = terminatedVisit))
    }
    return ReducerStep(
        phase = ScreenPhase.Terminated(lastVisit = terminatedVisit),
        emissions = emissions,
    )
}

// OnCreate was already received. Additional triggers are ignored to avoid resetting the open visit.
private fun handleOnCreateWhileActive(phase: ScreenPhase.Active): ReducerStep {
    return noEmission(phase = phase)
}

// Only acts when event arrives at CREATED (advances to STARTED). Ignores duplicates.
private fun handleOnStartWhileActive(phase: ScreenPhase.Active): ReducerStep {
    return when (phase.stage) {
        ActiveStage.CREATED -> {
            val startedPhase = phase.copy(stage = ActiveStage.STARTED)
            transition(
                startedPhase,
                ReducerEmission(
                    state = ScreenLifecycleState.STARTED,
                    visit = phase.visit,
                ),
            )
        }
        ActiveStage.STARTED, ActiveStage.RESUMED -> noEmission(phase = phase)
    }
}

private fun handleOnResumeWhileActive(
    phase: ScreenPhase.Active,
    fresh: NewVisit,
): ReducerStep {
    return when (phase.stage) {
        ActiveStage.CREATED, ActiveStage.STARTED -> {
            // The fresh start time doubles as the resume time, so OnResume stamps resumedAt even
            // when OnStart was skipped.
            val resumedVisit = phase.visit.copy(resumedAt = fresh.startedAt)
            val resumedPhase = phase.copy(
                visit = resumedVisit,
                stage = ActiveStage.RESUMED,
            )
            transition(
                resumedPhase,
                ReducerEmission(
                    state = ScreenLifecycleState.RESUMED,
                    visit = resumedVisit,
                ),
            )
        }
        // A repeated OnResume keeps the first resumedAt and emits nothing.
        ActiveStage.RESUMED -> noEmission(phase = phase)
    }
}

private fun handleVisibility(
    phase: ScreenPhase.Active,
    input: LifecycleInput.Visibility,
): ReducerStep {
    return if (input.isVisible) {
        // Already visible: a repeated visible signal keeps the first visibleAt and emits nothing.
        if (phase.visit.visibleAt != null) {
            noEmission(phase = phase)
        } else {
            val visibleVisit = phase.visit.copy(visibleAt = input.at)
            val visiblePhase = phase.copy(visit = visibleVisit)

            transition(
                visiblePhase,
                ReducerEmission(
                    state = ScreenLifecycleState.VISIBLE,
                    visit = visibleVisit,
                ),
            )
        }
    } else {
        // Hiding a screen that is not visible emits nothing, so a HIDDEN only ever follows a
        // VISIBLE.
        if (phase.visit.visibleAt == null) {
            noEmission(phase = phase)
        } else {
            val hiddenVisit = phase.visit.copy(visibleAt = null)
            val hiddenPhase = phase.copy(visit = hiddenVisit)

            transition(
                hiddenPhase,
                ReducerEmission(
                    state = ScreenLifecycleState.HIDDEN,
                    visit = phase.visit,
                ),
            )
        }
    }
}

// OnCreate while closed is ignored.
private fun handleOnCreateWhileClosed(phase: ScreenPhase.Closed): ReducerStep {
    return noEmission(phase = phase)
}

// Reopens the last visit into STARTED from both STOPPED and PAUSED.
private fun handleOnStartWhileClosed(phase: ScreenPhase.Closed): ReducerStep {
    return when (phase.stage) {
        ClosedStage.STOPPED, ClosedStage.PAUSED ->
            reopenVisit(
                visit = phase.lastVisit,
                stage = ActiveStage.STARTED,
                state = ScreenLifecycleState.STARTED,
            )
    }
}

private fun handleOnResumeWhileClosed(
    phase: ScreenPhase.Closed,
    fresh: NewVisit,
): ReducerStep {
    // Any closed stage goes straight back to RESUMED with a new resumedAt; the visit id and
    // startedAt stay the same.
    return reopenVisit(
        visit = phase.lastVisit,
        stage = ActiveStage.RESUMED,
        state = ScreenLifecycleState.RESUMED,
        resumedAt = fresh.startedAt,
    )
}

// No new event from a later platform stage. The same lifecycle is kept.
private fun handleOnPauseWhileClosed(phase: ScreenPhase.Closed): ReducerStep {
    return noEmission(phase = phase)
}

private fun handleOnStopWhileClosed(phase: ScreenPhase.Closed): ReducerStep {
    return when (phase.stage) {
        // A second OnStop is a no-op; from PAUSED it moves to STOPPED with one STOPPED emission.
        ClosedStage.STOPPED -> noEmission(phase = phase)
        else -> {
            val stoppedPhase = phase.copy(stage = ClosedStage.STOPPED)
            transition(
                stoppedPhase,
                ReducerEmission(state = ScreenLifecycleState.STOPPED, visit = phase.lastVisit),
            )
        }
    }
}

private fun handleOnDestroyWhileClosed(phase: ScreenPhase.Closed): ReducerStep {
    // From Closed there is no synthetic HIDDEN, because closing already cleared visibleAt.
    val terminated = ScreenPhase.Terminated(phase.lastVisit)
    return transition(
        terminated,
        ReducerEmission(state = ScreenLifecycleState.DESTROYED, visit = phase.lastVisit),
    )
}

/**
 * Visibility is tracked only for active visits; signals while closed are dropped and do not set
 * visibleAt.
 */
private fun handleVisibilityWhileClosed(phase: ScreenPhase.Closed): ReducerStep {
    return noEmission(phase = phase)
}

private fun noEmission(phase: ScreenPhase): ReducerStep =
    ReducerStep(phase = phase, emissions = emptyList())

private fun transition(
    phase: ScreenPhase,
    vararg emissions: ReducerEmission,
): ReducerStep = ReducerStep(phase = phase, emissions = emissions.toList())
