package io.ellarix.sdk.compose.internal

import io.ellarix.annotation.EllarixInternalApi

/**
 * Coarse classification of a tracked Compose surface.
 */
@EllarixInternalApi
public enum class InstrumentationType(public val value: String) {
    /**
     * The value string equals the constant name; renaming a constant without its value keeps the
     * emitted classification unchanged.
     */
    Semantics("Semantics"),
    ViewTracking("ViewTracking"),
}
