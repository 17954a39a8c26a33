package io.ellarix.sdk.compose.internal

import androidx.compose.runtime.InternalComposeTracingApi
import androidx.compose.runtime.RecomposeScope
import androidx.compose.runtime.tooling.CompositionObserver
import androidx.compose.runtime.tooling.CompositionObserverHandle
import androidx.compose.runtime.tooling.ObservableComposition
import java.util.concurrent.CancellationException

/**
 * Wraps a Compose [CompositionObserver] to isolate internal callback failures.
 *
 * On the first callback failure, the failure is reported through [onCallbackFailure] and the
 * observer is detached, so no further callbacks are processed.
 *
 * Cancellations are rethrown instead of being reported.
 *
 * Failures while disposing the handle are ignored because the observer is already detached.
 */
@OptIn(InternalComposeTracingApi::class)
internal class SafeCompositionObserver(
    private val onStateInvalidated: (Any?) -> Unit,
    private val onCallbackFailure: (methodName: String, throwable: Throwable) -> Unit,
) : CompositionObserver {
    /**
     * Holds the handle only between attachHandle and the first detach; detach clears it so dispose
     * runs at most once.
     */
    private var handle: CompositionObserverHandle? = null
    /**
     * Once true it never resets, so every callback after the first failure returns at once.
     */
    private var isDetached = false

    fun attachHandle(observerHandle: CompositionObserverHandle) {
        handle = observerHandle
    }

    override fun onBeginComposition(composition: ObservableComposition) {
        // The block is empty, so no work runs here; the guard keeps the same fail-then-detach rule
        // if work is added.
        guard(methodName = "onBeginComposition") {}
    }

    override fun onScopeEnter(scope: RecomposeScope) {
        guard(methodName = "onScopeEnter") {}
    }

    override fun onReadInScope(scope: RecomposeScope, value: Any) {
        guard(methodName = "onReadInScope") {}
    }

    override fun onScopeExit(scope: RecomposeScope) {
        guard(methodName = "onScopeExit") {}
    }

    override fun onEndComposition(composition: ObservableComposition) {
        guard(methodName = "onEndComposition") {}
    }

    // Forwards the invalidating value; a failure is reported and detaches the observer.
    override fun onScopeInvalidated(scope: RecomposeScope, value: Any?) {
        // Kept in step with guard: after a detach, invalidations are no longer forwarded.
        if (isDetached) return
        try {
            onStateInvalidated(value)
        } catch (e: CancellationException) {
            // Cancellation is control flow, not a callback failure, so it passes through without
            // reporting or detaching.
            throw e
        } catch (e: Throwable) {
            onCallbackFailure("onScopeInvalidated", e)
            detach()
        }
    }

    override fun onScopeDisposed(scope: RecomposeScope) {
        guard(methodName = "onScopeDisposed") {}
    }

    private inline fun guard(methodName: String, block: () -> Unit) {
        if (isDetached) return
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            onCallbackFailure(methodName, e)
            detach()
        }
    }

    /** Permanently disables future callbacks for this screen and releases the Compose handle. */
    private fun detach() {
        // Guards against a second detach, so the failure callback and dispose each run only once.
        if (isDetached) return
        isDetached = true
        val observerHandle = handle
        // Cleared before dispose, so a throwing dispose still leaves no handle to retry.
        handle = null
        try {
            observerHandle?.dispose()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // Already detached; disposal failures are ignored.
        }
    }
}
