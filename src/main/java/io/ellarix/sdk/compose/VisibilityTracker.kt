package io.ellarix.sdk.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onLayoutRectChanged
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.spatial.RelativeLayoutBounds
import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.compose.internal.LocalEllarixCurrentScreenHandle

/**
 * Rect changes within this window collapse into one callback, so fast scrolling reports only the
 * settled position.
 */
private const val LAYOUT_VISIBILITY_DEBOUNCE_MS = 64L

/**
 * Returns the visibility reporter for the current Ellarix screen handle.
 *
 * The returned callback is a no-op when there is no current screen handle.
 */
@Composable
@EllarixInternalApi
fun rememberEllarixVisibilityReporter(): (Boolean) -> Unit {
    // Reading the local ties the reporter to the nearest screen handle; null makes it a no-op.
    val currentScreen = LocalEllarixCurrentScreenHandle.current
    // Keyed on the handle so a new screen gets a fresh callback instead of reporting to the old
    // one.
    return remember(currentScreen) {
        { isVisible -> currentScreen?.onVisibilityChanged(isVisible) }
    }
}

/**
 * Internal Tier-1 layout-based visibility helper. Reports whether the modifier's layout rect
 * intersects the composition window. Call [rememberEllarixVisibilityReporter] from the same
 * composable to obtain [reporter].
 */
@Composable
@EllarixInternalApi
fun Modifier.ellarixVisibilityTier1(
    reporter: (Boolean) -> Unit,
): Modifier {
    val windowSize = LocalWindowInfo.current.containerSize
    val onRectChanged = remember(windowSize, reporter) {
        { bounds: RelativeLayoutBounds ->
            val rect = bounds.boundsInWindow
            // Clamps the rect to the window, e.g. left -30, right 20 in a 100-wide window gives 20
            // - 0 = 20.
            val intersectWidth = (minOf(rect.right, windowSize.width) - maxOf(rect.left, 0)).coerceAtLeast(0)
            val intersectHeight = (minOf(rect.bottom, windowSize.height) - maxOf(rect.top, 0)).coerceAtLeast(0)
            // Visible only when both overlaps are positive; a rect touching just the window edge
            // counts as hidden.
            reporter(intersectWidth > 0 && intersectHeight > 0)
        }
    }
    // No throttling, so only the debounce limits how often visibility is reported.
    return onLayoutRectChanged(
        throttleMillis = 0L,
        debounceMillis = LAYOUT_VISIBILITY_DEBOUNCE_MS,
        callback = onRectChanged,
    )
}

/**
 * Internal Tier-0 fallback based on global positioning.
 */
@EllarixInternalApi
fun Modifier.ellarixVisibilityTier0(
    reporter: (Boolean) -> Unit,
): Modifier = onGloballyPositioned { coordinates ->
    val bounds = coordinates.boundsInWindow()
    // Any attached node with non-zero size counts as visible, even if it lies outside the window.
    reporter(
        coordinates.isAttached &&
            bounds.right - bounds.left > 0f &&
            bounds.bottom - bounds.top > 0f,
    )
}

/**
 * Primary layout-based visibility tracking. Applies Tier-1 intersect-with-window detection
 * and reports the result to [reporter].
 */
@Composable
@EllarixInternalApi
fun Modifier.ellarixTrackLayoutVisibility(
    reporter: (Boolean) -> Unit,
): Modifier = ellarixVisibilityTier1(reporter)

/**
 * Tier-0 fallback in case a thin Modifier instance without a composable context is needed.
 */
@EllarixInternalApi
fun Modifier.ellarixTrackGlobalPositionVisibility(
    reporter: (Boolean) -> Unit,
): Modifier = ellarixVisibilityTier0(reporter)
