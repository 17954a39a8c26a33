package io.ellarix.sdk.compose.internal

import androidx.lifecycle.Lifecycle

import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.data.timeline.ScreenLifecycleSource
import io.ellarix.data.timeline.ScreenLifecycleState
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId
import io.ellarix.sdk.core.throwIfFatal

import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Maps Compose lifecycle inputs into the full shared [ScreenLifecycleState]
 * sequence for one screen instance.
 *
 * Transitions are computed by [step]. This class is the mutable
 * driver: it walks the resulting emissions in order, emitting each with phase-derived
 * timing. Timing source: `resumedAt` (or `startedAt`) for paused, stopped and destroyed,
 * `visibleAt` for hidden.
 */
internal class EllarixScreenLifecycleStateMachine(
    private val name: String,
    private val screenType: ScreenType,
    private val lifecycleSource: ScreenLifecycleSource,
    private val newVisitId: () -> VisitId,
    private val emitLifecycle: (ScreenLifecycle) -> Unit,
    private val simpleName: String? = null,
    private val routeArgsProvider: (() -> Map<String, String>)? = null,
    private val deepLinkPattern: String? = null,
) {
    /** Route arguments cached on first access; a failing provider yields `null`. */
    private val cachedArguments: Map<String, String>? by lazy {
        // Lazy means the provider runs at most once, on the first emission; later route argument
        // changes are not seen.
        try {
            routeArgsProvider?.invoke()
        } catch (e: Throwable) {
            // Fatal throwables still propagate; any other provider failure just drops the
            // arguments.
            throwIfFatal(e)
            null
        }
    }

    /**
     * Only apply writes this, and only with the phase returned by step.
     */
    private var phase: ScreenPhase = ScreenPhase.Uninitialized

    private val ScreenPhase.currentVisit: ScreenVisit?
        get() = when (this) {
            ScreenPhase.Uninitialized -> null
            is ScreenPhase.Active -> visit
            is ScreenPhase.Closed -> lastVisit
            is ScreenPhase.Terminated -> lastVisit
        }

    /**
     * Visit contexts are built fresh on each read, so callers get a snapshot, not a live view.
     */
    private fun ScreenVisit.toContext(): VisitContext = VisitContext(name, screenType, visitId)

    val activeVisitContext: VisitContext?
        get() = (phase as? ScreenPhase.Active)?.visit?.toContext()

    val currentVisitContext: VisitContext?
        get() = phase.currentVisit?.toContext()

    val isActive: Boolean
        get() = phase is ScreenPhase.Active

    val isTerminated: Boolean
        get() = phase is ScreenPhase.Terminated

    fun onLifecycleEvent(event: Lifecycle.Event) {
        val input = when (event) {
            Lifecycle.Event.ON_CREATE -> LifecycleInput.OnCreate
            Lifecycle.Event.ON_START -> LifecycleInput.OnStart
            Lifecycle.Event.ON_RESUME -> LifecycleInput.OnResume
            Lifecycle.Event.ON_PAUSE -> LifecycleInput.OnPause
            Lifecycle.Event.ON_STOP -> LifecycleInput.OnStop
            Lifecycle.Event.ON_DESTROY -> LifecycleInput.OnDestroy
            // ON_ANY is never a concrete transition, so it is ignored rather than fed to step.
            Lifecycle.Event.ON_ANY -> return
        }
        apply(input)
    }

    fun onVisibilityChanged(visible: Boolean) {
        // The mark is taken before apply so visibleAt reflects when the change was seen, not when
        // step ran.
        val seenVisibilityAt = TimeSource.Monotonic.markNow()
        apply(LifecycleInput.Visibility(visible, seenVisibilityAt))
    }

    private fun apply(input: LifecycleInput) {
        // A visit id and start mark are proposed for every input, even when step keeps the
        // existing visit; unused proposals are discarded.
        val proposed = NewVisit(
            id = newVisitId(),
            startedAt = TimeSource.Monotonic.markNow(),
        )

        val step = step(phase, input, proposed)
        // Phase is committed before emitting, so listeners that read isActive or the visit
        // contexts during emitLifecycle see the new state.
        phase = step.phase

        // Emissions go out in the order step returned them; one input can produce several states.
        step.emissions.forEach { emission ->
            emitLifecycle(
                ScreenLifecycle(
                    screenName = name,
                    state = emission.state,
                    type = screenType,
                    visitId = emission.visit.visitId,
                    lifecycleSource = lifecycleSource,
                    timeInMs = timeInMs(emission),
                    simpleName = simpleName,
                    arguments = cachedArguments,
                    deepLinkPattern = deepLinkPattern,
                ),
            )
        }
    }

    /**
     * Derives the lifecycle timing value at emission.
     *
     * - `HIDDEN`: time elapsed since `visibleAt`.
     * - `PAUSED` / `STOPPED` / `DESTROYED`: time elapsed since `resumedAt`, falling back
     *   to `startedAt` when the screen never resumed.
     * - All other states stamp `null`.
     */
    private fun timeInMs(emission: ReducerEmission): Double? = when (emission.state) {
        // A null visibleAt yields a null duration.
        ScreenLifecycleState.HIDDEN -> toDurationMs(emission.visit.visibleAt)
        // Example: resumed 1200 ms before a stop, so STOPPED carries 1200.0; a screen that never
        // resumed measures from startedAt instead.
        ScreenLifecycleState.PAUSED,
        ScreenLifecycleState.STOPPED,
        ScreenLifecycleState.DESTROYED ->
            toDurationMs(emission.visit.resumedAt)
                ?: toDurationMs(emission.visit.startedAt)
        ScreenLifecycleState.ATTACHED,
        ScreenLifecycleState.CREATED,
        ScreenLifecycleState.VIEW_CREATED,
        ScreenLifecycleState.STARTED,
        ScreenLifecycleState.RESUMED,
        ScreenLifecycleState.VISIBLE,
        ScreenLifecycleState.SAVE_INSTANCE,
        ScreenLifecycleState.DETACHED,
        -> null
    }

    /**
     * Elapsed time is measured at emission, not at the input, so slow listeners earlier in the
     * same batch inflate later values.
     */
    private fun toDurationMs(mark: TimeMark?): Double? = mark?.elapsedNow()?.toDouble(DurationUnit.MILLISECONDS)
}
