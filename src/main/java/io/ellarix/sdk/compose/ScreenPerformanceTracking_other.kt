package io.ellarix.sdk.compose

import androidx.compose.runtime.Composable

// No-op on this platform.
@Composable
internal actual fun InternalScreenPerformanceTrackingEffect(tracker: EllarixScreenTracker) {
}
