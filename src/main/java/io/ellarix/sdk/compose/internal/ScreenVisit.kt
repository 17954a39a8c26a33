package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.VisitId
import kotlin.time.TimeMark

/**
 * Identity of a single visit to a screen.
 *
 * - [visitId] is the identity of the visit.
 * - [startedAt] marks when the visit started.
 * - [visibleAt] / [resumedAt] are optional marks, unset until known.
 */
public data class ScreenVisit(
    val visitId: VisitId,
    val startedAt: TimeMark,
    val visibleAt: TimeMark? = null,
    val resumedAt: TimeMark? = null,
)
