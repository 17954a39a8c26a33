package io.ellarix.sdk

import org.koin.core.KoinApplication
import org.koin.core.context.GlobalContext
import org.koin.dsl.module

/** Applies [extraConfig], makes this core resolvable from [koinApplication], then connects. */
public fun EllarixCore.setupAndConnect(
    koinApplication: KoinApplication,
    extraConfig: (EllarixCore) -> Unit,
): EllarixCore {
    extraConfig(this)
    // This registers the core as a Koin single, so get<EllarixCore>() returns this very instance.
    koinApplication.modules(module { single { this@setupAndConnect } })
    return connect()
}

/** Does the same with the started default Koin; nothing when none is started. */
public fun EllarixCore.attachDefaultKoin() {
    // The extraConfig is empty, so this only registers and connects.
    GlobalContext.getKoinApplicationOrNull()?.let { setupAndConnect(it) {} }
}
