package io.ellarix.sdk.core

/** The SDK's log, written to standard error. */
public class EllarixLogger {
    /**
     * Both levels print every time; there is no level filter.
     */
    public fun d(message: String) {
        System.err.println("[Ellarix] D $message")
    }

    public fun e(message: String, throwable: Throwable? = null) {
        System.err.println("[Ellarix] E $message" + (throwable?.let { ": $it" } ?: ""))
    }
}
