/*
 * Collects frame durations in nanoseconds, growing the array as needed, and reports nearest-rank
 * p50 and p99 in milliseconds; clear only resets the count.
 */
package io.ellarix.sdk.compose

import kotlin.math.ceil

internal class FrameDurationBuffer(initialCapacity: Int = 128) {
    private var values = LongArray(initialCapacity)
    private var size: Int = 0

    fun add(durationUiNanos: Long) {
        if (size == values.size) values = values.copyOf(values.size * 2)
        values[size++] = durationUiNanos
    }

    fun percentilesMs(): FramePercentiles? {
        if (size == 0) return null
        val sorted = values.copyOf(size)
        sorted.sort()
        return FramePercentiles(
            p50Ms = sorted[nearestRankIndex(size, MEDIAN_PERCENTILE)] / 1_000_000.0,
            p99Ms = sorted[nearestRankIndex(size, P99_PERCENTILE)] / 1_000_000.0,
        )
    }

    fun clear() {
        size = 0
    }

    /**
     * For size 10 and percentile 0.99, ceil(9.9) is 10, which gives index 9; coerceIn pins small
     * percentiles to index 0.
     */
    private fun nearestRankIndex(size: Int, percentile: Double): Int =
        (ceil(size * percentile).toInt() - 1).coerceIn(0, size - 1)
}
