package io.ellarix.sdk

import io.ellarix.sdk.client.HttpEngine
import io.ellarix.sdk.core.EllarixLogger
import io.ellarix.sdk.core.EllarixService

/**
 * The SDK's core: it holds the API key, the version and the HTTP engine, and connects to the
 * server whose address the [SERVER_URL_PROPERTY] setting gives.
 */
public abstract class EllarixCore {
    public val logger: EllarixLogger = EllarixLogger()
    /**
     * The service is built with this core during construction, and it reads the connection only
     * when it sends.
     */
    public val service: EllarixService = EllarixService(this)

    /** Optional UI telemetry (composition metrics of tracked screens); off unless the app sets it. */
    public var isOptionalUiTelemetryEnabled: Boolean = false

    internal var apiKey: String? = null
        private set
    internal var version: String? = null
        private set
    private var httpEngine: HttpEngine? = null

    /**
     * Volatile, so a connection made on one thread is seen by a sender on another.
     */
    @Volatile
    internal var connection: Connection? = null
        private set

    public fun setApiKey(apiKey: String) {
        this.apiKey = apiKey
    }

    public fun setVersion(version: String) {
        this.version = version
    }

    public fun setup(apiToken: String, version: String) {
        setApiKey(apiToken)
        setVersion(version)
    }

    public fun setHttpEngine(engine: HttpEngine) {
        httpEngine = engine
    }

    public open fun connect(): EllarixCore = doConnect()

    /** Connects with what is set; without an API key, a version, an engine or a server address it refuses. */
    public fun doConnect(): EllarixCore {
        val apiKey = apiKey
        val version = version
        val engine = httpEngine
        val serverUrl = System.getProperty(SERVER_URL_PROPERTY)
        // A refused connect leaves any earlier connection in place.
        if (apiKey == null || version == null || engine == null || serverUrl == null) {
            logger.e("connect refused: an API key, a version, an HTTP engine and the $SERVER_URL_PROPERTY setting are needed")
        } else {
            connection = Connection(serverUrl.trimEnd('/'), apiKey, version, engine)
            logger.d("connected to $serverUrl")
        }
        return this
    }

    internal class Connection(val serverUrl: String, val apiKey: String, val version: String, val engine: HttpEngine)

    public companion object {
        /** The setting (a JVM system property) that gives the server's address. */
        public const val SERVER_URL_PROPERTY: String = "ellarix.url"

        @Volatile
        private var current: EllarixCore? = null

        /** The process-wide instance, made by [createCurrentInstance] on first read. */
        public val defaultInstance: EllarixCore
            get() = createCurrentInstance()

        /**
         * Double-checked: once current is set, the volatile read skips the lock, and the factory
         * never runs again.
         */
        public fun getOrCreateDefaultInstance(factory: () -> EllarixCore): EllarixCore =
            current ?: synchronized(this) { current ?: factory().also { current = it } }
    }
}
