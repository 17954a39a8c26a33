package io.ellarix.annotation

/**
 * Marks Ellarix API that is public only so generated and instrumented code can call it.
 */
public annotation class EllarixInternalApi
