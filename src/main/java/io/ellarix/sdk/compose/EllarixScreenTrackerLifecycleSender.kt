/*
 * Wraps an EllarixService as a plain function over ScreenLifecycle events, so it can be passed
 * where a lambda is expected.
 */
package io.ellarix.sdk.compose

import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.sdk.core.EllarixService

/**
 * Forwards each [ScreenLifecycle] event to [EllarixService.sendScreenLifecycleEvent].
 */
internal class EllarixScreenTrackerLifecycleSender(
    private val receiver: EllarixService,
) : (ScreenLifecycle) -> Unit {
    override fun invoke(event: ScreenLifecycle) {
        // There is no filtering or buffering, so each call sends exactly one event.
        receiver.sendScreenLifecycleEvent(event)
    }
}
