@file:JvmName("EllarixCompositionObserverInstallerKt")

package io.ellarix.sdk.compose.internal

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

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
