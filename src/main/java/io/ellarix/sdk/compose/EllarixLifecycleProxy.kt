package io.ellarix.sdk.compose

import androidx.compose.runtime.RememberObserver
import io.ellarix.sdk.compose.internal.CurrentScreenHandle

/**
 * RememberObserver proxy that forwards remember/forget/abandon callbacks
 * of a tracked entity to the current screen handle.
 */
private class EllarixLifecycleProxy(
    private val handle: CurrentScreenHandle?,
    private val entityType: String,
    private val entityIndex: Int
) : RememberObserver {
    /**
     * With a null handle every callback does nothing. Each callback forwards the entity type and
     * index unchanged.
     */
    override fun onRemembered() {
        handle?.onTrackedLifecycleRemembered(entityType, entityIndex)
    }

    override fun onForgotten() {
        handle?.onTrackedLifecycleForgotten(entityType, entityIndex)
    }

    /**
     * Abandoned means the object was never remembered, so no matching forgotten event follows.
     */
    override fun onAbandoned() {
        handle?.onTrackedLifecycleAbandoned(entityType, entityIndex)
    }
}
