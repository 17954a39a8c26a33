package io.ellarix.sdk.compose.internal

import kotlin.time.TimeMark

/**
 * Inputs driving the per-screen lifecycle reducer, one per host-lifecycle signal
 * (`ON_CREATE` / `ON_START` / `ON_RESUME` / `ON_PAUSE` / `ON_STOP` / `ON_DESTROY`) plus visibility changes.
 */
internal sealed interface LifecycleInput {

    /** A new visit is created. */
    data object OnCreate : LifecycleInput

    /** Screen becomes visible. */
    data object OnStart : LifecycleInput

    /** Screen becomes interactive. */
    data object OnResume : LifecycleInput

    /** Screen loses interaction. */
    data object OnPause : LifecycleInput

    /** Screen is no longer visible. */
    data object OnStop : LifecycleInput

    /** Screen is being torn down. */
    data object OnDestroy : LifecycleInput

    /**
     * Change of the visibility signal that accompanies lifecycle callbacks.
     *
     * [at] is the monotonic time mark captured when the visibility change was observed.
     */
    data class Visibility(val isVisible: Boolean, val at: TimeMark) : LifecycleInput
}
