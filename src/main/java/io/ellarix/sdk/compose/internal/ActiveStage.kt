package io.ellarix.sdk.compose.internal

/** Active sub-lifecycle stage. */
internal enum class ActiveStage { CREATED, STARTED, RESUMED }
