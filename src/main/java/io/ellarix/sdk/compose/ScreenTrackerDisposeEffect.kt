package io.ellarix.sdk.compose

import androidx.compose.runtime.DisposableEffectResult

/**
 * A [DisposableEffectResult] that notifies the [EllarixScreenTracker] when the composition is disposed.
 */
class ScreenTrackerDisposeEffect(
    private val tracker: EllarixScreenTracker
) : DisposableEffectResult {

    /**
     * Notifies the tracker once the composition leaves, ending its screen session.
     */
    override fun dispose() {
        tracker.onCompositionDisposed()
    }
}
