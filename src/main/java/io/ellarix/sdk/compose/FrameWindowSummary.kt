/*
 * Total and jank frame counts with p50 and p99 durations in milliseconds.
 */
package io.ellarix.sdk.compose

internal data class FrameWindowSummary(
    val totalFrameCount: Int,
    val jankFrameCount: Int,
    val p50Ms: Double,
    val p99Ms: Double,
)
