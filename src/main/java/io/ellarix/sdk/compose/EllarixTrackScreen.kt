/*
 * Wires a screen tracker into Compose. The public entry point takes the lifecycle owner from the
 * composition, remembers one tracker per set of key parameters, and hands it to the runtime
 * effects. Those effects tell the tracker when its composition is disposed and attach it to the
 * current lifecycle owner. When optional UI telemetry is enabled, they also install a composition
 * observer, report each recomposition, and run a loop that flushes metrics every window.
 */
package io.ellarix.sdk.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.runtime.tooling.ObservableComposition
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.compose.internal.EllarixCompositionObserverInstaller
import io.ellarix.sdk.compose.internal.LocalEllarixCompositionObserverInstaller
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Length of one metrics window in milliseconds, used as the delay between non-forced flushes in
 * runMetricsWindowLoop.
 */
internal const val METRICS_WINDOW_MS = 10_000L
internal const val MEDIAN_PERCENTILE = 0.5
internal const val P99_PERCENTILE = 0.99

@Composable
fun EllarixTrackScreen(
    name: String,
    screenType: String = "compose",
    rememberCount: Int = -1,
    effectCount: Int = -1,
    sdk: EllarixCore = EllarixCore.defaultInstance,
    simpleName: String? = null,
) {
    // The lifecycle owner is read from LocalLifecycleOwner here, so callers of the public function
    // never pass it.
    EllarixTrackScreenInternal(
        name = name,
        screenType = screenType,
        rememberCount = rememberCount,
        effectCount = effectCount,
        sdk = sdk,
        owner = LocalLifecycleOwner.current,
        simpleName = simpleName,
    )
}

@Composable
@EllarixInternalApi
fun EllarixTrackScreenInternal(
    name: String,
    screenType: String,
    rememberCount: Int,
    effectCount: Int,
    sdk: EllarixCore,
    owner: LifecycleOwner?,
    simpleName: String? = null,
) {
    val tracker =
        rememberEllarixScreenTracker(
            name = name,
            screenType = screenType,
            rememberCount = rememberCount,
            effectCount = effectCount,
            sdk = sdk,
            simpleName = simpleName,
        )
    TrackEllarixScreenRuntime(
        tracker = tracker,
        owner = owner,
    )
}

@Composable
fun rememberEllarixScreenTracker(
    name: String,
    screenType: String,
    rememberCount: Int,
    effectCount: Int,
    sdk: EllarixCore,
    simpleName: String? = null,
    routeArgsProvider: (() -> Map<String, String>)? = null,
    deepLinkPattern: String? = null,
): EllarixScreenTracker =
    // The route args provider is not a key: it is read lazily by the tracker.
    remember(name, screenType, rememberCount, effectCount, sdk, simpleName, deepLinkPattern) {
        // The telemetry flag is read from sdk only when a tracker is created. A later change to
        // the flag on the same sdk keeps the old tracker and its value.
        EllarixScreenTracker(
            name = name,
            screenType = screenType,
            rememberCount = rememberCount,
            effectCount = effectCount,
            sdk = sdk,
            isOptionalUiTelemetryEnabled = sdk.isOptionalUiTelemetryEnabled,
            simpleName = simpleName,
            routeArgsProvider = routeArgsProvider,
            deepLinkPattern = deepLinkPattern,
        )
    }

@Composable
fun TrackEllarixScreenRuntime(
    tracker: EllarixScreenTracker,
    owner: LifecycleOwner?,
) {
    // Keyed on tracker, so onCompositionDisposed() runs when a remember key change replaces the
    // tracker or the screen leaves composition.
    DisposableEffect(tracker) {
        onDispose {
            tracker.onCompositionDisposed()
        }
    }
    // Keyed on owner, so a new owner is attached whenever it changes. The empty onDispose means
    // nothing is detached here.
    DisposableEffect(owner) {
        tracker.attachLifecycle(owner)
        onDispose { }
    }

    if (tracker.isOptionalUiTelemetryEnabled()) {
        InstallEllarixCompositionObserver(tracker = tracker)
        InternalScreenPerformanceTrackingEffect(tracker = tracker)
        // Runs after every committed composition of this function, so onRecomposition is called
        // once per recomposition.
        SideEffect {
            tracker.onRecomposition()
        }
        // Keyed on tracker, so a replaced tracker cancels the old loop, which then does its final
        // flush, and starts a new one.
        LaunchedEffect(tracker) {
            runMetricsWindowLoop(tracker)
        }
    }
}

// Flushes the metrics every window until cancelled, then does a final flush.
suspend fun runMetricsWindowLoop(tracker: EllarixScreenTracker) {
    try {
        while (true) {
            // The delay is where cancellation arrives. For example, if the loop is cancelled at 25
            // s, it has made non-forced flushes at 10 s and 20 s, and the finally block makes a
            // forced flush at 25 s.
            delay(METRICS_WINDOW_MS)
            tracker.flushMetricsWindow(force = false)
        }
    } finally {
        // The finally block also runs when the LaunchedEffect is cancelled (tracker changed or
        // left composition), so the last partial window is flushed with force = true.
        tracker.flushMetricsWindow(force = true)
    }
}

@Composable
private fun InstallEllarixCompositionObserver(tracker: EllarixScreenTracker) {
    val installer: EllarixCompositionObserverInstaller = LocalEllarixCompositionObserverInstaller.current
    // The composition is null if it is not an ObservableComposition, and the null is passed to the
    // installer as it is.
    val composition = currentComposer.composition as? ObservableComposition
    // A change to the installer, composition or tracker disposes the old observer handle and
    // installs a new one.
    DisposableEffect(installer, composition, tracker) {
        val observerHandle =
            try {
                installer.install(
                    composition = composition,
                    onStateInvalidated = StateInvalidatedHandler(tracker),
                    onInstallFailure = InstallFailureHandler(tracker),
                    onCallbackFailure = CallbackFailureHandler(tracker),
                )
            } catch (throwable: CancellationException) {
                // Cancellation is rethrown so that it is not reported as an install failure.
                throw throwable
            } catch (throwable: Throwable) {
                // Any other failure is reported to the tracker. The handle becomes null, so
                // onDispose has nothing to dispose.
                tracker.onCompositionObserverInstallFailure(throwable)
                null
            }
        onDispose {
            try {
                observerHandle?.dispose()
            } catch (throwable: CancellationException) {
                // Cancellation still propagates here, while any other error from dispose is
                // ignored.
                throw throwable
            } catch (_: Throwable) {
            }
        }
    }
}
