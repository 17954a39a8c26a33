package io.ellarix.sdk.compose.internal

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.core.throwIfFatal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/**
 * Converts a `@Serializable` navigation destination instance into a flat
 * `Map<String, String>` of screen arguments via [toScreenArgs]. Returns null when the
 * conversion fails with a non-fatal error.
 *
 * @param serializer The `KSerializer` for [instance]'s `@Serializable` type `T`.
 * @param instance The `@Serializable` destination instance to flatten.
 */
@EllarixInternalApi
fun <T> extractEllarixRouteArgs(serializer: KSerializer<T>, instance: T): Map<String, String>? =
    try {
        // Any non-fatal failure of the conversion becomes null instead of reaching the navigation
        // caller.
        instance.toScreenArgs(serializer)
    } catch (e: Throwable) {
        // Fatal throwables are rethrown first; only the rest are turned into null.
        throwIfFatal(e)
        null
    }

/**
 * Reified convenience that resolves `serializer<T>()` from the type argument.
 * Returns null when resolving the serializer or the conversion fails with a non-fatal error.
 *
 * @param instance The `@Serializable` destination instance to flatten.
 */
@EllarixInternalApi
inline fun <reified T : Any> extractEllarixRouteArgs(instance: T): Map<String, String>? =
    try {
        // serializer<T>() itself can throw for a type without a serializer, which is why this call
        // needs its own guard.
        extractEllarixRouteArgs(serializer<T>(), instance)
    } catch (e: Throwable) {
        throwIfFatal(e)
        null
    }

/**
 * Returns the flat screen arguments of [any] if it is an instance of the route class [T],
 * otherwise null.
 *
 * @param any The destination instance to test and flatten.
 */
@EllarixInternalApi
inline fun <reified T : Any> extractEllarixRouteArgsOrNull(any: Any?): Map<String, String>? = when (any) {
    is T -> extractEllarixRouteArgs(any)

    else -> null // not a route of type T
}
