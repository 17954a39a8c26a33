package io.ellarix.sdk.compose

import io.ellarix.sdk.core.EllarixLogger
import io.ellarix.sdk.core.throwIfFatal

/** Runs [block]; a non-fatal throwable is logged with [name] and swallowed, so tracking never crashes the app. */
internal inline fun guardBoundary(logger: EllarixLogger, name: String, block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        // Fatal throwables propagate past the boundary; only the rest are logged.
        throwIfFatal(e)
        logger.e("$name failed", e)
    }
}
