package io.ellarix.sdk.compose.internal

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId

/**
 * Per-visit metadata: the screen [name], its [screenType] and the [visitId]
 * identifying the visit.
 */
@EllarixInternalApi
public data class VisitContext(
    val name: String,
    val screenType: ScreenType,
    val visitId: VisitId,
)
