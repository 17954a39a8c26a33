package io.ellarix.data.timeline

import kotlinx.serialization.Serializable

/** One lifecycle state of a screen visit, as sent to the server. */
@Serializable
public data class ScreenLifecycle(
    val screenName: String,
    val state: ScreenLifecycleState,
    val type: ScreenType,
    val visitId: VisitId,
    val lifecycleSource: ScreenLifecycleSource,
    val timeInMs: Double? = null,
    val simpleName: String? = null,
    val arguments: Map<String, String>? = null,
    val deepLinkPattern: String? = null,
)
