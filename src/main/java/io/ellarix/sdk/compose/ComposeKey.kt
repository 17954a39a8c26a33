/*
 * Loads an API key and version from a bundled key file: the bytes are decoded as text and opened
 * through KeyContainer, and on success are applied to the core; failures are only logged at debug
 * level.
 */
package io.ellarix.sdk.compose

import io.ellarix.sdk.KeyContainer
import io.ellarix.sdk.EllarixCore

@Deprecated(
    message = "Use Gradle plugin's generated configuration instead. Set apiKey in ellarix {} block and the config is auto-loaded. " +
              "For Native/iOS, call initEllarixConfig() at app startup.",
    replaceWith = ReplaceWith("/* Remove this call - config is auto-loaded from generated source */"),
    level = DeprecationLevel.WARNING
)
public fun EllarixCore.useComposeKey() {
    val ellarixContent = composeFileReadBytes("files/ellarix.key")?.decodeToString()
    if (ellarixContent != null) {
        KeyContainer(ellarixContent).open().let {
            if (it.isSuccess) {
                val (version, key) = it.getOrThrow()
                setApiKey(key)
                setVersion(version)
            }
            else {
                logger.d("compose ellarix.key can't be opened")
            }
        }
    }
    else {
        // Also reached when the file could not be read, since that read returns null.
        logger.d("compose ellarix.key is empty")
    }
}
