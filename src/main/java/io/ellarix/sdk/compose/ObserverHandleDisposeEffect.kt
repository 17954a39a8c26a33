/*
 * Wraps a possibly null observer handle as an effect result, so composition cleanup disposes it.
 */
package io.ellarix.sdk.compose

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.tooling.CompositionObserverHandle

/**
 * A [DisposableEffectResult] that disposes a [CompositionObserverHandle].
 */
class ObserverHandleDisposeEffect(
    private val observerHandle: CompositionObserverHandle?
) : DisposableEffectResult {

    override fun dispose() {
        // A null handle makes disposal do nothing.
        observerHandle?.dispose()
    }
}
