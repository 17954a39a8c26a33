/*
 * Installs a callback-isolating observer on a composition, turning every install failure into a
 * reported error and a null handle instead of a thrown exception. The one exception is
 * cancellation, which is rethrown unreported. On success, the wrapper is given the handle returned
 * by setObserver before that same handle is returned.
 */
package io.ellarix.sdk.compose.internal

import androidx.compose.runtime.ExperimentalComposeRuntimeApi
import androidx.compose.runtime.tooling.CompositionObserverHandle
import androidx.compose.runtime.tooling.ObservableComposition

import java.util.concurrent.CancellationException

/**
 * The default installer. Calls the underlying
 * [ObservableComposition.setObserver] with a [SafeCompositionObserver]
 * wrapping the consumer callbacks. Install failures are reported through
 * `onInstallFailure`; cancellation is rethrown.
 */
@OptIn(ExperimentalComposeRuntimeApi::class)
public object DefaultEllarixCompositionObserverInstaller : EllarixCompositionObserverInstaller {
    override fun install(
        composition: ObservableComposition?,
        onStateInvalidated: (Any?) -> Unit,
        onInstallFailure: (Throwable) -> Unit,
        onCallbackFailure: (callbackName: String, throwable: Throwable) -> Unit,
    ): CompositionObserverHandle? {
        // A composition without the observable interface is reported, not thrown, so callers only
        // need to handle a null result.
        if (composition == null) {
            onInstallFailure(
                IllegalStateException("Current composition does not expose ObservableComposition"),
            )
            return null
        }
        val wrapper = SafeCompositionObserver(onStateInvalidated, onCallbackFailure)
        return try {
            val handle = composition.setObserver(wrapper)
            wrapper.attachHandle(handle)
            handle
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            onInstallFailure(throwable)
            null
        }
    }
}
