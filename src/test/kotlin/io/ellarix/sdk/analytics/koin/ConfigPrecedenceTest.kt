package io.ellarix.sdk.analytics.koin

import io.ellarix.sdk.EllarixConfig
import io.ellarix.sdk.EllarixConfigRegistry
import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.createCurrentInstance
import io.ellarix.sdk.writeKeyFile
import kotlin.test.Test
import kotlin.test.assertEquals
import org.koin.core.context.startKoin

// Its own test class, so its own JVM: the configs it registers stay out of the other tests.
@Suppress("DEPRECATION")
class ConfigPrecedenceTest {
    @Test
    fun severalConfigsHandOnlyTheirSharedVersion() {
        EllarixConfigRegistry.register(EllarixConfig("second-key", "2.0.0"))
        writeKeyFile("1.0.0\nfile-key\n")
        // The core is set up before startKoin, so analytics() finds a key and version already set.
        val core = EllarixCore.createCurrentInstance().apply { setup("own-key", "0.1.0") }
        // The generated config registers too: two configs, so neither key nor key file is used.
        startKoin { analytics() }
        // The own key stays, and the version is 2.0.0, the only one both registered configs share.
        assertEquals("own-key" to "2.0.0", core.apiKey to core.version)
    }
}
