package io.ellarix.sdk.compose.internal

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.data.timeline.ScreenLifecycleSource
import io.ellarix.data.timeline.ScreenLifecycleState
import io.ellarix.data.timeline.ScreenType
import io.ellarix.sdk.EllarixCore
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Divides whole nanoseconds to keep sub-millisecond precision, so 1_500_000 ns reports as 1.5 ms.
 */
private const val NANOS_PER_MILLISECOND: Double = 1_000_000.0

/**
 * Callback-driven [CurrentScreenHandle] for declarative navigation. It holds the current visit and
 * exposes the time elapsed since the visit started.
 */
@EllarixInternalApi
public class NavigationScreenVisit(
    override val currentVisit: VisitContext,
    private val startedAt: TimeMark = TimeSource.Monotonic.markNow(),
) : CurrentScreenHandle {
    /**
     * Navigation visits are opened and closed only by explicit begin and finish calls, so state
     * invalidation is ignored here.
     */
    override fun onStateInvalidated(value: Any?) = Unit

    /**
     * Visibility signals do not end or start a navigation visit; only finishNavigationScreenVisit
     * closes one.
     */
    override fun onVisibilityChanged(visible: Boolean) = Unit

    /**
     * Milliseconds elapsed since the visit started, without exposing the private [TimeMark].
     */
    fun elapsedMs(): Double = startedAt.elapsedNow().inWholeNanoseconds / NANOS_PER_MILLISECOND
}

/**
 * Starts a navigation visit, emits `RESUMED` immediately, and returns the handle to pass to
 * [finishNavigationScreenVisit].
 */
@EllarixInternalApi
public fun EllarixCore.beginNavigationScreenVisit(
    name: String,
    screenType: ScreenType,
    lifecycleSource: ScreenLifecycleSource = ScreenLifecycleSource.DERIVED,
): NavigationScreenVisit {
    // The start mark defaults to construction time, so the duration reported on PAUSED counts from
    // before RESUMED is sent.
    val visit = NavigationScreenVisit(
        currentVisit = VisitContext(
            name = name,
            screenType = screenType,
            visitId = service.newVisitId(),
        ),
    )
    // RESUMED is sent at once, without waiting for a host lifecycle callback, and carries the same
    // visit id the PAUSED event will use.
    service.sendScreenLifecycleEvent(
        ScreenLifecycle(
            screenName = visit.currentVisit.name,
            state = ScreenLifecycleState.RESUMED,
            type = visit.currentVisit.screenType,
            visitId = visit.currentVisit.visitId,
            lifecycleSource = lifecycleSource,
        ),
    )
    return visit
}

/** Closes a navigation visit with `PAUSED`, carrying the time elapsed since it began. */
@EllarixInternalApi
public fun EllarixCore.finishNavigationScreenVisit(
    visit: NavigationScreenVisit,
    lifecycleSource: ScreenLifecycleSource = ScreenLifecycleSource.DERIVED,
) {
    // Each call sends another PAUSED event for the same visit id, with the elapsed time measured
    // at that call.
    service.sendScreenLifecycleEvent(
        ScreenLifecycle(
            screenName = visit.currentVisit.name,
            state = ScreenLifecycleState.PAUSED,
            type = visit.currentVisit.screenType,
            visitId = visit.currentVisit.visitId,
            lifecycleSource = lifecycleSource,
            timeInMs = visit.elapsedMs(),
        ),
    )
}
