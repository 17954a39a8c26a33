package io.ellarix.sdk.compose

import androidx.compose.runtime.Composable

// No-op on this platform.
@Composable
internal fun InternalScreenPerformanceTrackingEffect(tracker: EllarixScreenTracker) {
}
