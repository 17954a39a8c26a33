package io.ellarix.sdk.analytics.koin

import io.ellarix.sdk.EllarixConfigRegistry
import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.createCurrentInstance
import io.ellarix.sdk.setupAndConnect
import io.ellarix.sdk.triggerGeneratedConfigLoad
import io.ellarix.sdk.compose.useComposeKey
import org.koin.core.KoinApplication
import org.koin.core.logger.Logger

/**
 *
 * General setup
 * Create and bind a Ellarix SDK, then connect KoinLogger to Ellarix
 *
 * When using the Gradle plugin, prefer using monitoring{} for a from-scratch hand-rolled setup.
 */
@Deprecated(
    message = "Use the Ellarix Gradle plugin's generated monitoring {} (inside startKoin {}) instead.",
    replaceWith = ReplaceWith("monitoring(defaultLogger, onConfig)", "io.ellarix.generated.monitoring"),
    level = DeprecationLevel.WARNING
)
public fun KoinApplication.analytics(
    defaultLogger: Logger? = null,
    onConfig: ((EllarixCore) -> Unit)? = null
) {
    // Reuses the default instance if one exists, so calling this twice configures the same core.
    val sdk = EllarixCore.createCurrentInstance()

    // Create extra config that uses generated config if available,
    // otherwise falls back to compose key mechanism
    val extraConfig: (EllarixCore) -> Unit = { core: EllarixCore ->
        // Ensure the generated config is loaded before reading the registry values
        triggerGeneratedConfigLoad()

        val generatedConfig = EllarixConfigRegistry.getConfig()
        if (generatedConfig != null) {
            // Use generated config - it has priority
            core.setApiKey(generatedConfig.apiKey)
            // Also set version if we have one
            EllarixConfigRegistry.getEffectiveVersion()?.let { core.setVersion(it) }
        } else if (EllarixConfigRegistry.hasMultipleConfigs()) {
            // Multiple configs: only hand the effective version to the SDK
            EllarixConfigRegistry.getEffectiveVersion()?.let { core.setVersion(it) }
        } else {
            // Fallback to compose file mechanism (backward compatibility)
            core.useComposeKey()
        }
        // Call user's onConfig callback
        onConfig?.invoke(core)
    }

    // Setup
    sdk.setupAndConnect(
        koinApplication = this,
        extraConfig = extraConfig
    )

    // Connect Koin Logger
    analyticsLogger(defaultLogger)
}
