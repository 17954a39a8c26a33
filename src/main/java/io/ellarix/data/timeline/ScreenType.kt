package io.ellarix.data.timeline

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Kind of screen a lifecycle belongs to, sent under its wire name. */
@Serializable
public enum class ScreenType(public val wireName: String) {
    /**
     * This must match wireName, so the JSON and fromWireName use the same string.
     */
    @SerialName("compose")
    COMPOSE("compose");

    public companion object {
        /** The type with this wire name, or null when none has it. */
        public fun fromWireName(wireName: String): ScreenType? = entries.firstOrNull { it.wireName == wireName }
    }
}
