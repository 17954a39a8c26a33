package io.ellarix.data.timeline

import kotlinx.serialization.Serializable

/** Identity of one screen visit; sent as a plain string. */
@Serializable
@JvmInline
public value class VisitId(public val value: String)
