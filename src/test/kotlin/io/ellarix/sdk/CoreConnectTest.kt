/*
 * Tests connecting a core: without an API key it refuses and its event is dropped, and a core that
 * is set up sends with its own key and version. The removed one-call setup must fail with its
 * migration message.
 */
package io.ellarix.sdk

import io.ellarix.data.timeline.ScreenType
import io.ellarix.sdk.compose.internal.beginNavigationScreenVisit
import io.ellarix.stubs.EllarixCollector
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class CoreConnectTest {
    @Test
    fun setupThenConnectSendsWithThatKeyAndVersion() = EllarixCollector().use { collector ->
        System.setProperty(EllarixCore.SERVER_URL_PROPERTY, collector.url)
        // Without a key, connect refuses and the event is dropped.
        val keyless = EllarixCoreSDK().apply { setVersion("1.0.0") }.connect()
        // connection stays null because doConnect needs an API key, so the service only logs this
        // visit's event.
        assertNull(keyless.connection)
        keyless.beginNavigationScreenVisit("Dropped", ScreenType.COMPOSE)

        @Suppress("DEPRECATION")
        EllarixCoreSDK.setup("app-key", "3.1.0").connect().beginNavigationScreenVisit("Home", ScreenType.COMPOSE)
        // The dropped event never arrives, so exactly one event is expected.
        collector.await(1)
        // This checks the key and version headers the collector saw together with the screen name.
        assertEquals(listOf(Triple("app-key", "3.1.0", "Home")), collector.received.map { Triple(it.apiKey, it.version, it.event.field("screenName")) })
    }

    @Test
    fun setupAndConnectAlwaysThrowsItsMigrationMessage() {
        val error = assertFailsWith<IllegalStateException> {
            @Suppress("DEPRECATION_ERROR")
            EllarixCoreSDK.setupAndConnect("key", "1.0.0")
        }
        // Only the message's opening is fixed by the test.
        assertEquals(true, error.message?.startsWith("Use the Ellarix Gradle plugin's generated monitoring() instead"))
    }
}
