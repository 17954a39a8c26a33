/*
 * Creates a tracker handle, ties it to the current lifecycle owner, feeds it visibility through a
 * modifier, then exposes it to the content; the handle comes first because every later step uses
 * it. Children are measured with the host's constraints and stacked at the origin.
 */
package io.ellarix.sdk.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MultiMeasureLayout
import androidx.lifecycle.compose.LocalLifecycleOwner
import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.compose.internal.LocalEllarixCurrentScreenHandle

/**
 * Hosts a tracked screen: remembers a screen tracker, binds it to the current
 * lifecycle owner, reports the layout visibility of [content] to it and provides it
 * to [content] through [LocalEllarixCurrentScreenHandle].
 */
@Composable
@EllarixInternalApi
public fun EllarixScreenHost(
    name: String,
    screenType: String,
    rememberCount: Int,
    effectCount: Int,
    simpleName: String? = null,
    modifier: Modifier = Modifier,
    sdk: EllarixCore = EllarixCore.defaultInstance,
    routeArgsProvider: (() -> Map<String, String>)? = null,
    deepLinkPattern: String? = null,
    content: @Composable () -> Unit,
) {
    val handle = rememberEllarixScreenTracker(
        name = name,
        screenType = screenType,
        rememberCount = rememberCount,
        effectCount = effectCount,
        sdk = sdk,
        simpleName = simpleName,
        routeArgsProvider = routeArgsProvider,
        deepLinkPattern = deepLinkPattern,
    )
    val lifecycleOwner = LocalLifecycleOwner.current
    TrackEllarixScreenRuntime(handle, lifecycleOwner)

    // Keyed on the handle, so one callback instance is reused until a different handle is
    // returned.
    val boundsCallback: (Boolean) -> Unit = remember(handle) {
        handle::onVisibilityChanged
    }
    // Appended after the caller's modifier, so any caller modifiers come before the visibility
    // tracking in the chain.
    val finalModifier = modifier.ellarixTrackLayoutVisibility(boundsCallback)
    CompositionLocalProvider(
        LocalEllarixCurrentScreenHandle provides handle,
    ) {
        // MultiMeasureLayout is deprecated, hence the suppression; the policy is a stateless
        // singleton, so remembering it always yields the same object.
        @Suppress("DEPRECATION")
        MultiMeasureLayout(
            modifier = finalModifier,
            content = content,
            measurePolicy = remember { EllarixScreenHostMeasurePolicy },
        )
    }
}
