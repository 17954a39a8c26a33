/*
 * Forwards each invalidated state object, possibly null, to the screen tracker.
 */
package io.ellarix.sdk.compose

internal class StateInvalidatedHandler(private val tracker: EllarixScreenTracker) : (Any?) -> Unit {
    override fun invoke(state: Any?) {
        tracker.onStateInvalidated(state)
    }
}
