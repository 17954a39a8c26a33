package io.ellarix.sdk

import java.util.concurrent.CopyOnWriteArrayList

/** Name of the class that the Ellarix Gradle plugin generates into the app to register its configs. */
private const val GENERATED_CONFIG_CLASS = "io.ellarix.generated.EllarixGeneratedConfig"

/** One app configuration, as the Ellarix Gradle plugin generates it. */
public class EllarixConfig(public val apiKey: String, public val version: String? = null)

/** Configs registered by the app's generated source. */
public object EllarixConfigRegistry {
    /**
     * Copy-on-write, so a class initializer can register while other threads read without a lock.
     */
    private val configs = CopyOnWriteArrayList<EllarixConfig>()

    public fun register(config: EllarixConfig) {
        configs += config
    }

    /** The config when exactly one is registered. */
    public fun getConfig(): EllarixConfig? = configs.singleOrNull()

    public fun hasMultipleConfigs(): Boolean = configs.size > 1

    /** The version that the registered configs agree on, or null. */
    public fun getEffectiveVersion(): String? = configs.mapNotNull { it.version }.distinct().singleOrNull()
}

/** Loads the generated config class when it is on the classpath, so that it registers. */
public fun triggerGeneratedConfigLoad() {
    try {
        // initialize = true runs the class's initializer, which is where the generated class
        // registers its config.
        Class.forName(GENERATED_CONFIG_CLASS, true, Thread.currentThread().contextClassLoader)
    } catch (_: ClassNotFoundException) {
        // No generated config in this app.
    }
}
