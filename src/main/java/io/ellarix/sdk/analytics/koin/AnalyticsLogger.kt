package io.ellarix.sdk.analytics.koin

import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.createCurrentInstance
import org.koin.core.KoinApplication
import org.koin.core.logger.Level
import org.koin.core.logger.Logger
import org.koin.core.logger.MESSAGE

/** Sends Koin's log lines to the Ellarix logger, and to [defaultLogger] when one is given. */
public fun KoinApplication.analyticsLogger(defaultLogger: Logger? = null): KoinApplication {
    val ellarixLogger = EllarixCore.createCurrentInstance().logger
    // Without a default logger the level is INFO; a given logger's level, such as DEBUG, lets
    // Koin's lower levels through.
    return logger(object : Logger(defaultLogger?.level ?: Level.INFO) {
        override fun display(level: Level, msg: MESSAGE) {
            // Only Koin's ERROR lines go to e; every other level goes to d.
            if (level == Level.ERROR) ellarixLogger.e("[Koin] $msg") else ellarixLogger.d("[Koin] $msg")
            defaultLogger?.log(level, msg)
        }
    })
}
