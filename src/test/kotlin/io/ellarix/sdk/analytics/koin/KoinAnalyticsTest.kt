/*
 * Tests that Koin's analytics() connects the EllarixCore it registers. With the generated config
 * class hidden, it uses the key file. In a second Koin start, it uses the generated config, keeps
 * the same core and forwards Koin's log lines.
 */
package io.ellarix.sdk.analytics.koin

import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.capturedErr
import io.ellarix.sdk.withoutGeneratedConfig
import io.ellarix.sdk.writeKeyFile
import io.ellarix.stubs.EllarixCollector
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.logger.Level
import org.koin.core.logger.Logger
import org.koin.core.logger.MESSAGE

@Suppress("DEPRECATION")
class KoinAnalyticsTest {
    @AfterTest
    fun stop() = stopKoin()

    @Test
    fun analyticsConnectsWithTheKeyFileThenWithTheGeneratedConfig() = EllarixCollector().use { collector ->
        System.setProperty(EllarixCore.SERVER_URL_PROPERTY, collector.url)
        writeKeyFile("1.0.0\nfile-key\n")
        // With the generated config hidden, the key file is the only source.
        withoutGeneratedConfig { startKoin { analytics() } }
        val core = GlobalContext.get().get<EllarixCore>()
        // The connection exists, and its key and version come from the file.
        assertEquals("file-key" to "1.0.0", assertNotNull(core.connection).let { it.apiKey to it.version })
        // Koin is stopped so it can start again; the stop() after the test ends the second start.
        stopKoin()

        val defaultLines = mutableListOf<String>()
        // It collects the lines it is given, to show that Koin also writes to the app's logger.
        val defaultLogger = object : Logger(Level.DEBUG) {
            override fun display(level: Level, msg: MESSAGE) {
                defaultLines += msg
            }
        }
        val log = capturedErr {
            startKoin { analytics(defaultLogger) }
            // The second start resolves the same process-wide core.
            assertSame(core, GlobalContext.get().get<EllarixCore>())
        }
        // The generated config's init registers generated-key and 2.0.0 once the class loads.
        assertEquals("generated-key" to "2.0.0", assertNotNull(core.connection).let { it.apiKey to it.version })
        // Koin's own log lines reach both the Ellarix logger and the app's logger.
        assertTrue("[Koin]" in log && defaultLines.isNotEmpty(), log)
    }
}
