package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.VisitId
import kotlin.time.TimeMark

/**
 * Identity payload of a visit that owns its own visit id: the id and the monotonic mark
 * captured with it.
 */
internal data class NewVisit(
    val id: VisitId,
    val startedAt: TimeMark,
)
