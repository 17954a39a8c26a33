package io.ellarix.data.timeline

import kotlinx.serialization.Serializable

/** What a [UiPerformance] window measures. */
@Serializable
public enum class UiPerformanceKind { COMPOSITION_METRICS, JANK }
