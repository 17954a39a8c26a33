package io.ellarix.sdk.compose.internal

/**
 * Marks Compose instrumentation code. Source-only; it has no effect at runtime.
 */
@Retention(AnnotationRetention.SOURCE)
public annotation class ComposeInstrumentation
