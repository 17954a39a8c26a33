package io.ellarix.sdk.compose.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Flattens this `@Serializable` destination into its top-level properties, each as a string. */
internal fun <T> T.toScreenArgs(serializer: KSerializer<T>): Map<String, String> =
    Json.encodeToJsonElement(serializer, this).jsonObject.mapValues { (_, value) ->
        (value as? JsonPrimitive)?.content ?: value.toString()
    }
