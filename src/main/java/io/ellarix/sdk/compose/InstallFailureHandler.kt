/*
 * Forwards composition-observer install failures to the screen tracker as a plain function.
 */
package io.ellarix.sdk.compose

internal class InstallFailureHandler(private val tracker: EllarixScreenTracker) : (Throwable) -> Unit {
    override fun invoke(failure: Throwable) {
        tracker.onCompositionObserverInstallFailure(failure)
    }
}
