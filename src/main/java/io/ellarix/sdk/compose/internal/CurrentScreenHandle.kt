package io.ellarix.sdk.compose.internal

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import io.ellarix.annotation.EllarixInternalApi

/**
 * Internal handle for the screen a composition belongs to.
 *
 * The handle is supplied to the composition tree through
 * [LocalEllarixCurrentScreenHandle]. Composable interaction
 * wrappers read the handle via `handle.currentVisit`.
 */
@EllarixInternalApi
public interface CurrentScreenHandle {
    /**
     * The current screen visit for the composition this handle
     * is bound to, or `null` when no visit exists.
     */
    public val currentVisit: VisitContext?

    /**
     * Forwards a state invalidation observed in the composition.
     */
    public fun onStateInvalidated(value: Any?)

    /**
     * Forwards a visibility transition for the tracked screen.
     */
    public fun onVisibilityChanged(visible: Boolean)

    /**
     * Notifies the handle that a tracked entity entered the composition.
     * Does nothing by default.
     */
    public fun onTrackedLifecycleRemembered(
        entityType: String,
        entityIndex: Int,
    ) {}

    /** Notifies the handle that a tracked entity left the composition. Does nothing by default. */
    public fun onTrackedLifecycleForgotten(
        entityType: String,
        entityIndex: Int,
    ) {}

    /** Notifies the handle that a tracked entity's composition was abandoned. Does nothing by default. */
    public fun onTrackedLifecycleAbandoned(
        entityType: String,
        entityIndex: Int,
    ) {}
}

/**
 * CompositionLocal carrying the current screen handle.
 * Default is `null` when no screen wrapper provides one.
 */
internal val LocalEllarixCurrentScreenHandle: ProvidableCompositionLocal<CurrentScreenHandle?> =
    staticCompositionLocalOf<CurrentScreenHandle?> { null }
