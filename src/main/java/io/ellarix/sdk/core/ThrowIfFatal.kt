package io.ellarix.sdk.core

/**
 * Rethrows [throwable] when the JVM cannot go on safely after it; returns for any other throwable.
 */
public fun throwIfFatal(throwable: Throwable) {
    // InterruptedException is rethrown too, so a thread's interruption is never swallowed.
    @Suppress("DEPRECATION")
    when (throwable) {
        is VirtualMachineError, is ThreadDeath, is InterruptedException, is LinkageError -> throw throwable
    }
}
