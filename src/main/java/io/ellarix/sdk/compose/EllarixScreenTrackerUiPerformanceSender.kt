/*
 * Wraps an EllarixService as a plain function over UiPerformance events, so it can be passed where
 * a lambda is expected.
 */
package io.ellarix.sdk.compose

import io.ellarix.data.timeline.UiPerformance
import io.ellarix.sdk.core.EllarixService

/**
 * Forwards each [UiPerformance] event to [EllarixService.sendUiPerformanceEvent].
 */
internal class EllarixScreenTrackerUiPerformanceSender(
    private val receiver: EllarixService,
) : (UiPerformance) -> Unit {
    override fun invoke(event: UiPerformance) {
        // There is no filtering or buffering, so each call sends exactly one event.
        receiver.sendUiPerformanceEvent(event)
    }
}
