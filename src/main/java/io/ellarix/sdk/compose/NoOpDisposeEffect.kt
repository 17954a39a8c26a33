package io.ellarix.sdk.compose

import androidx.compose.runtime.DisposableEffectResult

/**
 * A no-op [DisposableEffectResult].
 */
class NoOpDisposeEffect : DisposableEffectResult {

    /**
     * Used where an effect result is required but nothing needs releasing.
     */
    override fun dispose() {
        // Nothing to dispose
    }
}
