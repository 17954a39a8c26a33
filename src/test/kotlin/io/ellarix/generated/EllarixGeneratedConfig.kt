package io.ellarix.generated

import io.ellarix.sdk.EllarixConfig
import io.ellarix.sdk.EllarixConfigRegistry

/** Stands for the config source that the Ellarix Gradle plugin generates into an app. */
object EllarixGeneratedConfig {
    /**
     * This registers when the class is initialized, which triggerGeneratedConfigLoad's
     * Class.forName causes.
     */
    init {
        EllarixConfigRegistry.register(EllarixConfig("generated-key", "2.0.0"))
    }
}
