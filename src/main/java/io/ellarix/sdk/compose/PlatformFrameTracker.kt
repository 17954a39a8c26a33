package io.ellarix.sdk.compose

/**
 * Platform-specific frame performance tracker.
 */
interface PlatformFrameTracker {
    /**
     * Enables or disables frame and span collection.
     */
    fun setTrackingEnabled(enabled: Boolean)

    /**
     * Release any platform-specific resources.
     */
    fun close()
}
