/*
 * Forwards each composition-observer callback failure, with its message, to the screen tracker.
 */
package io.ellarix.sdk.compose

internal class CallbackFailureHandler(private val tracker: EllarixScreenTracker) : (String, Throwable) -> Unit {
    override fun invoke(message: String, failure: Throwable) {
        tracker.onCompositionObserverCallbackFailure(message, failure)
    }
}
