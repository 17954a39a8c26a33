package io.ellarix.data.timeline

import kotlinx.serialization.Serializable

/** UI telemetry of one metrics window of a screen visit, as sent to the server. */
@Serializable
public data class UiPerformance(
    val screenName: String,
    val screenType: ScreenType,
    val screenVisitId: VisitId,
    val kind: UiPerformanceKind,
    val windowMs: Double,
    val recompositions: Int? = null,
    val stateChanges: Int? = null,
    val rememberCount: Int? = null,
    val effectCount: Int? = null,
    val activeEffectCount: Int? = null,
    val rememberChurn: Int? = null,
    val effectRestarts: Int? = null,
    val jankCount: Int? = null,
    val frameCount: Int? = null,
    val p50FrameMs: Double? = null,
    val p99FrameMs: Double? = null,
)
