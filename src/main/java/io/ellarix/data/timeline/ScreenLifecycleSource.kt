package io.ellarix.data.timeline

import kotlinx.serialization.Serializable

/** Whether a lifecycle state came from the platform's own callbacks or was derived by the SDK. */
@Serializable
public enum class ScreenLifecycleSource { NATIVE, DERIVED }
