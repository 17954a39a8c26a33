package io.ellarix.sdk

import io.ellarix.sdk.client.native_.NativeHttpEngine
import io.ellarix.sdk.config.Environment

public open class EllarixCoreSDK : EllarixCore() {

    /**
     * The native HTTP engine must be installed before doConnect, since connecting runs over that
     * engine.
     */
    override fun connect() : EllarixCore {
        setHttpEngine(NativeHttpEngine())
        return doConnect()
    }

    public companion object {

        /**
         * @deprecated Use the Ellarix Gradle plugin's generated monitoring() instead:
         *   monitoring {} inside startKoin {} for Koin apps, or
         *   monitoring(version) for non-Koin apps.
         *   KMP Android application modules also get monitoring(application) from androidMain.
         */
        @Deprecated(
            message = "Use the Ellarix Gradle plugin's generated monitoring() instead: " +
                "monitoring {} inside startKoin {} for Koin apps, or monitoring(version) " +
                "for non-Koin apps. KMP Android application modules also get monitoring(application) from androidMain.",
            level = DeprecationLevel.WARNING
        )
        /**
         * Deprecated but still working: it reuses or creates the default instance, applies the
         * token and version, then binds it to the default Koin.
         */
        public fun setup(apiToken: String, version: String): EllarixCore {
            return EllarixCore.createCurrentInstance().apply {
                setup(apiToken, version)

                // New instance expected to be a Koin based instance
                attachDefaultKoin()
            }
        }

        /**
         * @deprecated Use the Ellarix Gradle plugin's generated monitoring() instead.
         *   Non-Koin apps: monitoring(version)
         *   Koin apps: monitoring{} inside startKoin{}
         */
        @Deprecated(
            message = "Use the Ellarix Gradle plugin's generated monitoring() instead: " +
                "monitoring {} inside startKoin {} for Koin apps, or monitoring(version) " +
                "for non-Koin apps. KMP Android application modules also get monitoring(application) from androidMain.",
            level = DeprecationLevel.ERROR
        )
        /**
         * Kept only so old calls fail at compile time; the defaults are never read because the
         * body always throws.
         */
        public fun setupAndConnect(
            appKey: String,
            versionName: String,
            environment: Environment = Environment.Prod,
            attachKoinLogger : Boolean = true
        ): EllarixCoreSDK {
            // Throws even when called indirectly, so no instance is ever created or connected
            // through this path.
            throw IllegalStateException(
                "Use the Ellarix Gradle plugin's generated monitoring() instead: " +
                "monitoring {} inside startKoin {} for Koin apps, or monitoring(version) " +
                "for non-Koin apps. KMP Android application modules also get monitoring(application) from androidMain."
            )
        }
    }

}
