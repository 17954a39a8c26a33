@file:JvmName("CurrentScreenHandleKt")

package io.ellarix.sdk.compose.internal

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * CompositionLocal carrying the current screen handle.
 * Default is `null` when no screen wrapper provides one.
 */
internal val LocalEllarixCurrentScreenHandle: ProvidableCompositionLocal<CurrentScreenHandle?> =
    staticCompositionLocalOf<CurrentScreenHandle?> { null }
