package io.ellarix.sdk.compose.internal

import androidx.compose.runtime.ExperimentalComposeRuntimeApi
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.tooling.CompositionObserverHandle
import androidx.compose.runtime.tooling.ObservableComposition

/**
 * Seam that separates installing an observer on an
 * [ObservableComposition] from its
 * argument plumbing.
 *
 * The default is [DefaultEllarixCompositionObserverInstaller]; it can be
 * replaced through [LocalEllarixCompositionObserverInstaller].
 */
@OptIn(ExperimentalComposeRuntimeApi::class)
public interface EllarixCompositionObserverInstaller {
    /**
     * Installs an observer on [composition]. Returns the
     * [CompositionObserverHandle], or `null` when no observer could be
     * installed. Failures during install are routed through [onInstallFailure];
     * failures inside observer callbacks are reported through [onCallbackFailure].
     */
    public fun install(
        composition: ObservableComposition?,
        onStateInvalidated: (Any?) -> Unit,
        onInstallFailure: (Throwable) -> Unit,
        onCallbackFailure: (callbackName: String, throwable: Throwable) -> Unit,
    ): CompositionObserverHandle?
}

/**
 * CompositionLocal carrying the installer. The default value is
 * [DefaultEllarixCompositionObserverInstaller].
 */
internal val LocalEllarixCompositionObserverInstaller: ProvidableCompositionLocal<EllarixCompositionObserverInstaller> =
    staticCompositionLocalOf<EllarixCompositionObserverInstaller> {
        // Static local: replacing the installer recomposes the whole providing subtree rather than
        // tracking individual readers, so it should be provided once near the root.
        DefaultEllarixCompositionObserverInstaller
    }
