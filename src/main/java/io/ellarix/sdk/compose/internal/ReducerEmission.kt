package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.ScreenLifecycleState

/**
 * One event yielded by the per-screen lifecycle reducer.
 *
 * @property state Lifecycle state the reducer yielded.
 * @property visit The visit the state applies to.
 */
internal data class ReducerEmission(
    val state: ScreenLifecycleState,
    val visit: ScreenVisit,
)
