package io.ellarix.sdk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import io.ellarix.stubs.EllarixCollector
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Points the server setting at [collector] and connects the default core, as an app would. */
@Suppress("DEPRECATION")
fun connectDefaultCore(collector: EllarixCollector, telemetry: Boolean = false): EllarixCore {
    // This is set before connect, because doConnect reads it only then.
    System.setProperty(EllarixCore.SERVER_URL_PROPERTY, collector.url)
    return EllarixCoreSDK.setup("test-key", "1.0.0").connect().also { it.isOptionalUiTelemetryEnabled = telemetry }
}

/** Waits until [count] events of [kind] arrived, and returns the events of that kind. */
fun EllarixCollector.await(count: Int, kind: String = "screen-lifecycle"): List<JsonObject> {
    // After 10 s it gives up and returns what arrived, so the caller must check the count itself.
    val deadline = System.currentTimeMillis() + 10_000
    while (received.count { it.kind == kind } < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
    return received.filter { it.kind == kind }.map { it.event }
}

/**
 * Null when the field is absent; jsonPrimitive throws on a nested object or array.
 */
fun JsonObject.field(name: String) = this[name]?.jsonPrimitive?.content

fun List<JsonObject>.field(name: String) = map { it.field(name) }

/** Writes the files/ellarix.key that useComposeKey reads. */
fun writeKeyFile(content: String) = File("files/ellarix.key").apply { parentFile.mkdirs() }.writeText(content)

/** Runs [block] with the generated config class out of the context class loader's reach. */
fun <T> withoutGeneratedConfig(block: () -> T): T {
    val thread = Thread.currentThread()
    val original = thread.contextClassLoader
    // Only the generated package is hidden; every other class loads through the original loader.
    thread.contextClassLoader = object : ClassLoader(original) {
        override fun loadClass(name: String, resolve: Boolean): Class<*> =
            if (name.startsWith("io.ellarix.generated.")) throw ClassNotFoundException(name) else super.loadClass(name, resolve)
    }
    try {
        return block()
    } finally {
        // This is restored even when the block throws, so later tests can reach the generated
        // config.
        thread.contextClassLoader = original
    }
}

/** What [block] writes to standard error, where the SDK logs. */
fun capturedErr(block: () -> Unit): String {
    val original = System.err
    val captured = ByteArrayOutputStream()
    // Autoflush is on, so every line is already in the buffer before it is read.
    System.setErr(PrintStream(captured, true))
    try {
        block()
    } finally {
        System.setErr(original)
    }
    return captured.toString()
}

/** A composition in an off-screen scene, with a lifecycle that the test drives. */
class TestScreen(
    initial: Lifecycle.State = Lifecycle.State.INITIALIZED,
    content: @Composable () -> Unit,
) : LifecycleOwner, AutoCloseable {
    /**
     * createUnsafe skips the main-thread check, because tests drive this lifecycle from the test
     * thread.
     */
    override val lifecycle = LifecycleRegistry.createUnsafe(this)
    val scene = ImageComposeScene(200, 200)

    init {
        // The state is set before setContent, so the first composition already sees it.
        lifecycle.currentState = initial
        scene.setContent { CompositionLocalProvider(LocalLifecycleOwner provides this) { content() } }
        render()
    }

    fun render() {
        scene.render(System.nanoTime())
    }

    /** Writes state in a snapshot of its own, whose apply reaches the recomposer at once, then renders. */
    fun change(write: () -> Unit) {
        Snapshot.withMutableSnapshot(write)
        render()
    }

    fun drive(vararg events: Lifecycle.Event) = events.forEach {
        lifecycle.handleLifecycleEvent(it)
        // A render follows each event, so composition observes every lifecycle state in turn.
        render()
    }

    override fun close() = scene.close()
}

/** A plain square of [size] pixels. */
@Composable
fun Block(modifier: Modifier = Modifier, size: Int = 50) = Layout(modifier) { _, _ -> layout(size, size) {} }
