package io.ellarix.sdk.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.remember
import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.compose.internal.CurrentScreenHandle
import io.ellarix.sdk.compose.internal.LocalEllarixCurrentScreenHandle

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

/**
 * Kind constants used by [EllarixTrackRemember] / [EllarixTrackEffect].
 */
const val TRACKED_ENTITY_REMEMBER = "remember"
/**
 * Each constant is passed as the type string of a proxy; a proxy is told apart by its type
 * together with its entityIndex.
 */
const val TRACKED_ENTITY_LAUNCHED_EFFECT = "launchedEffect"
const val TRACKED_ENTITY_DISPOSABLE_EFFECT = "disposableEffect"

/**
 * Registers a `remember { }` block as a tracked entity of the enclosing screen. A
 * [EllarixLifecycleProxy] is remembered for the given [keys] and recreated whenever
 * one of them changes.
 */
@Composable
@EllarixInternalApi
public fun EllarixTrackRemember(entityIndex: Int, keys: Array<Any?>) {
    // The handle is read at composition time, so the proxy binds to the nearest enclosing screen
    // host's tracker.
    val handle = LocalEllarixCurrentScreenHandle.current
    // Keys are spread into remember, so a change in any key builds a new proxy; with an empty
    // array it is built once per composition lifetime.
    remember(*keys) { EllarixLifecycleProxy(handle, TRACKED_ENTITY_REMEMBER, entityIndex) }
}

/**
 * Registers a `LaunchedEffect` / `DisposableEffect` block of the given [type] as a
 * tracked entity of the enclosing screen.
 */
@Composable
@EllarixInternalApi
public fun EllarixTrackEffect(entityIndex: Int, type: String, keys: Array<Any?>) {
    val handle = LocalEllarixCurrentScreenHandle.current
    // Any type string is accepted here, not only the two effect constants.
    remember(*keys) { EllarixLifecycleProxy(handle, type, entityIndex) }
}
