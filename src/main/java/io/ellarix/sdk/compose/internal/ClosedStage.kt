package io.ellarix.sdk.compose.internal

/**
 * Closed (not currently active) sub-lifecycle stage.
 */
internal enum class ClosedStage { PAUSED, STOPPED }
