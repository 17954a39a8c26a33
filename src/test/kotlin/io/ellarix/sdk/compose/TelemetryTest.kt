/*
 * Tests the optional UI telemetry. Composition metrics are sent as ui-performance events only with
 * the option on, and tracked remember and effect calls inside a host count churn and restarts. A
 * failing observer callback is reported once and then detaches. An installer failure turns metrics
 * off and logs one line.
 */
package io.ellarix.sdk.compose

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.RecomposeScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.tooling.CompositionObserverHandle
import androidx.compose.runtime.tooling.ObservableComposition
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.Event.ON_PAUSE
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import io.ellarix.sdk.Block
import io.ellarix.sdk.TestScreen
import io.ellarix.sdk.await
import io.ellarix.sdk.capturedErr
import io.ellarix.sdk.connectDefaultCore
import io.ellarix.sdk.field
import io.ellarix.sdk.compose.internal.EllarixCompositionObserverInstaller
import io.ellarix.sdk.compose.internal.LocalEllarixCompositionObserverInstaller
import io.ellarix.sdk.compose.internal.SafeCompositionObserver
import io.ellarix.stubs.EllarixCollector
import kotlin.test.Test
import kotlin.test.assertEquals

class TelemetryTest {
    /**
     * ui-performance events only, so lifecycle events don't interfere with single().
     */
    private fun EllarixCollector.metrics() = received.filter { it.kind == "ui-performance" }.map { it.event }

    @Test
    fun compositionMetricsAreSentOnPauseOnlyWithTheOptionOn() = EllarixCollector().use { collector ->
        for (telemetry in listOf(true, false)) {
            // Each run reconnects with its own flag; the screen names carry the flag, so the runs'
            // events can be told apart.
            connectDefaultCore(collector, telemetry)
            var size by mutableStateOf(10)
            TestScreen(Lifecycle.State.RESUMED) {
                EllarixTrackScreen("Counter-$telemetry", rememberCount = 2, effectCount = 1)
                // The only state write, from 10 to 20, should give one state change and one
                // recomposition.
                Block(size = size)
            }.use { screen ->
                screen.change { size = 20 }
                // The metrics window is sent on pause.
                screen.drive(ON_PAUSE, ON_STOP)
            }
        }
        // This waits for both runs' lifecycle events before the metrics are read.
        collector.await(10)
        // single() also proves that the run with the option off sent nothing.
        val metrics = collector.metrics().single()
        assertEquals(
            listOf("Counter-true", "COMPOSITION_METRICS", "1", "1", "2", "1"),
            listOf("screenName", "kind", "recompositions", "stateChanges", "rememberCount", "effectCount").map(metrics::field),
        )
    }

    @Test
    fun trackedRememberAndEffectInsideAHostCountChurnAndRestarts() = EllarixCollector().use { collector ->
        connectDefaultCore(collector, telemetry = true)
        // Both tracked calls below are keyed on this value.
        var key by mutableStateOf(0)
        TestScreen(Lifecycle.State.RESUMED) {
            EllarixScreenHost("Churn", "compose", rememberCount = 1, effectCount = 1) {
                // Changing the key from 0 to 1 forgets this remember once, which gives a
                // rememberChurn of 1.
                EllarixTrackRemember(0, arrayOf(key))
                // The same key change restarts the effect once, which gives an effectRestarts of
                // 1.
                EllarixTrackEffect(1, TRACKED_ENTITY_LAUNCHED_EFFECT, arrayOf(key))
            }
        }.use { screen ->
            screen.change { key = 1 }
            // Pausing sends the single metrics window.
            screen.drive(ON_PAUSE)
        }
        collector.await(1, kind = "ui-performance")
        val metrics = collector.metrics().single()
        assertEquals(listOf("1", "1"), listOf("rememberChurn", "effectRestarts").map(metrics::field))
    }

    @Test
    fun aFailingObserverCallbackIsReportedOnceAndDetaches() {
        val failures = mutableListOf<String>()
        var disposals = 0
        // The callback always throws, and the failure handler records the name of the method that
        // failed.
        val observer = SafeCompositionObserver({ error("callback failed") }, { method, _ -> failures += method })
        // The handle counts disposals, so the test can see that the observer detached.
        observer.attachHandle(object : CompositionObserverHandle {
            override fun dispose() {
                disposals++
            }
        })
        // A scope that does nothing, needed only as an argument.
        val scope = object : RecomposeScope {
            override fun invalidate() = Unit
        }
        observer.onScopeInvalidated(scope, "first")
        // After the first failure the observer has detached, so the second call is not reported.
        observer.onScopeInvalidated(scope, "second")
        assertEquals(listOf("onScopeInvalidated"), failures)
        // The handle is disposed exactly once.
        assertEquals(1, disposals)
    }

    @Test
    fun anInstallFailureTurnsMetricsOffAndIsLoggedOnce() = EllarixCollector().use { collector ->
        connectDefaultCore(collector, telemetry = true)
        // Reports the failure, then throws it too: the tracker hears of it twice.
        val failingInstaller = object : EllarixCompositionObserverInstaller {
            override fun install(
                composition: ObservableComposition?,
                onStateInvalidated: (Any?) -> Unit,
                onInstallFailure: (Throwable) -> Unit,
                onCallbackFailure: (callbackName: String, throwable: Throwable) -> Unit,
            ): CompositionObserverHandle? {
                val failure = IllegalStateException("no observer here")
                // Reporting the failure and then throwing it means the tracker is told about the
                // same failure twice.
                onInstallFailure(failure)
                throw failure
            }
        }
        val log = capturedErr {
            TestScreen(Lifecycle.State.RESUMED) {
                // Only this screen gets the failing installer.
                CompositionLocalProvider(LocalEllarixCompositionObserverInstaller provides failingInstaller) {
                    EllarixTrackScreen("NoObserver", rememberCount = 1, effectCount = 0)
                }
            }.use { it.drive(ON_PAUSE, ON_STOP) }
            // The wait stays inside capturedErr, so the log is captured while the events are sent.
            collector.await(5)
        }
        // Even though the tracker hears of the failure twice, it logs only one line.
        assertEquals(1, log.lines().count { "composition_observer_install_failed" in it })
        // Telemetry is on, yet no metrics are sent after the failure.
        assertEquals(emptyList(), collector.metrics())
    }
}
