/*
 * Tests reading the key file: a well-formed file sets the core's key and version, and a malformed
 * one leaves them as they were. KeyContainer accepts only a version line followed by a key line.
 */
package io.ellarix.sdk.compose

import io.ellarix.sdk.EllarixCoreSDK
import io.ellarix.sdk.KeyContainer
import io.ellarix.sdk.writeKeyFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@Suppress("DEPRECATION")
class ComposeKeyTest {
    @Test
    fun goodKeyFileSetsKeyAndVersionAndAMalformedOneLeavesThem() {
        val core = EllarixCoreSDK()
        writeKeyFile("2.4.0\nkey-from-file\n")
        core.useComposeKey()
        assertEquals("key-from-file" to "2.4.0", core.apiKey to core.version)

        // All on one line, so open fails and the earlier values stay.
        writeKeyFile("2.5.0 key-on-one-line")
        core.useComposeKey()
        assertEquals("key-from-file" to "2.4.0", core.apiKey to core.version)
    }

    @Test
    fun keyContainerOpensExactlyAVersionLineAndAKeyLine() {
        // lines() splits on CRLF and trimEnd drops the last newline, which leaves exactly two
        // lines.
        assertEquals("1.0" to "key", KeyContainer("1.0\r\nkey\n").open().getOrNull())
        // Each case fails: no second line, a blank last line trimmed away, three lines, or a first
        // line that is blank after trim.
        for (content in listOf("", "1.0", "1.0\n\n", "1.0\nkey\nextra", " \nkey")) {
            assertTrue(KeyContainer(content).open().isFailure, content)
        }
    }
}
