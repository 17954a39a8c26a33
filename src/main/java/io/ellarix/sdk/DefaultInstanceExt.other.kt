package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi

@EllarixInternalApi
public fun EllarixCore.Companion.createCurrentInstance(): EllarixCore {
    // Delegates to the shared default instance, so the factory builds a EllarixCoreSDK only when
    // no default exists yet.
    return getOrCreateDefaultInstance { EllarixCoreSDK() }
}
