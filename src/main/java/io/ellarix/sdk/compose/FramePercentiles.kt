/*
 * Median and 99th-percentile frame durations in milliseconds, from
 * FrameDurationBuffer.percentilesMs.
 */
package io.ellarix.sdk.compose

internal data class FramePercentiles(
    val p50Ms: Double,
    val p99Ms: Double,
)
