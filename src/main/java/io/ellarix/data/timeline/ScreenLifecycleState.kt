package io.ellarix.data.timeline

import kotlinx.serialization.Serializable

/** The shared lifecycle states of a screen visit. */
@Serializable
public enum class ScreenLifecycleState {
    /**
     * Entries are serialized by name, so renaming one changes what the server receives.
     */
    ATTACHED,
    CREATED,
    VIEW_CREATED,
    STARTED,
    RESUMED,
    VISIBLE,
    HIDDEN,
    PAUSED,
    STOPPED,
    SAVE_INSTANCE,
    DESTROYED,
    DETACHED,
}
