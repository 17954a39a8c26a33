package io.ellarix.sdk.compose.internal

/**
 * One step of the per-screen lifecycle reducer: the next [ScreenPhase] and zero or more
 * emissions.
 */
internal data class ReducerStep(
    val phase: ScreenPhase,
    val emissions: List<ReducerEmission>,
)
