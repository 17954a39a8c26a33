/*
 * Checks FrameDurationBuffer's p50 and p99 in milliseconds, and that clear() empties it.
 */
package io.ellarix.sdk.compose

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FrameDurationBufferTest {
    @Test
    fun percentilesAreNearestRankOverWhatWasAddedSinceTheLastClear() {
        // With a capacity of 1, the ten adds must grow the buffer.
        val buffer = FrameDurationBuffer(initialCapacity = 1)
        assertNull(buffer.percentilesMs())
        (10 downTo 1).forEach { buffer.add(it * 1_000_000L) }
        // Frames of 1 to 10 ms: nearest rank gives the 5th value for p50 and the 10th for p99,
        // whatever order they were added in.
        assertEquals(FramePercentiles(p50Ms = 5.0, p99Ms = 10.0), buffer.percentilesMs())
        buffer.clear()
        assertNull(buffer.percentilesMs())
        buffer.add(1_500_000L)
        assertEquals(FramePercentiles(p50Ms = 1.5, p99Ms = 1.5), buffer.percentilesMs())
    }
}
