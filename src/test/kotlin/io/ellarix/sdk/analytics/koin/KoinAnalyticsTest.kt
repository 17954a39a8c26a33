package io.ellarix.sdk.analytics.koin

import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.withoutGeneratedConfig
import io.ellarix.sdk.writeKeyFile
import io.ellarix.stubs.EllarixCollector
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertSame
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

@Suppress("DEPRECATION")
class KoinAnalyticsTest {
    @AfterTest
    fun stop() = stopKoin()

    @Test
    fun analyticsConnectsWithTheKeyFileThenWithTheGeneratedConfig() = EllarixCollector().use { collector ->
        System.setProperty(EllarixCore.SERVER_URL_PROPERTY, collector.url)
        writeKeyFile("1.0.0\nfile-key\n")
        withoutGeneratedConfig { startKoin { analytics() } }
        val core = GlobalContext.get().get<EllarixCore>()
        assertEquals("file-key" to "1.0.0", assertNotNull(core.connection).let { it.apiKey to it.version })
        stopKoin()

        startKoin { analytics() }
        assertSame(core, GlobalContext.get().get<EllarixCore>())
        assertEquals("generated-key" to "2.0.0", assertNotNull(core.connection).let { it.apiKey to it.version })
    }
}
