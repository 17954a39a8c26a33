/*
 * Tracks one Compose screen. Visibility and lifecycle events are passed to
 * EllarixScreenLifecycleStateMachine, which owns the visits. While a visit is active and metrics
 * are enabled, the tracker counts recompositions, state changes, remember and effect churn, and
 * rendered frames, then emits them in time windows as UiPerformance records. One ReentrantLock
 * guards all mutable state, and lifecycle observers are removed and frame trackers closed only
 * after that lock is released. Composition disposal and lifecycle destruction can arrive in either
 * order, and isCompositionDisposed together with isDisposed decides when tracking stops for good.
 */
package io.ellarix.sdk.compose

import androidx.compose.runtime.RememberObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.ellarix.data.timeline.ScreenLifecycleSource
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.UiPerformance
import io.ellarix.data.timeline.UiPerformanceKind
import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.compose.internal.CurrentScreenHandle
import io.ellarix.sdk.compose.internal.EllarixScreenLifecycleStateMachine
import io.ellarix.sdk.compose.internal.VisitContext
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * rememberCount and effectCount are fixed per screen. A negative value is sent as null, and any
 * value of zero or more is reported in every composition record.
 */
class EllarixScreenTracker(
  private val name: String,
  private val screenType: String,
  private val rememberCount: Int,
  private val effectCount: Int,
  private val sdk: EllarixCore,
  private val isOptionalUiTelemetryEnabled: Boolean = false,
  private val emitUiPerformance: (UiPerformance) -> Unit = EllarixScreenTrackerUiPerformanceSender(sdk.service),
  private val simpleName: String? = null,
  private val routeArgsProvider: (() -> Map<String, String>)? = null,
  private val deepLinkPattern: String? = null
) : CurrentScreenHandle, RememberObserver {
  /**
   * Construction throws IllegalArgumentException when screenType is not a known wire name, so a
   * bad type fails before any tracking starts.
   */
  private val typedScreenType = requireNotNull(ScreenType.fromWireName(screenType)) {
    "Unsupported screenType '$screenType'"
  }
  /**
   * Guards every counter, flag, set and tracker reference below. Each method whose name ends in
   * Locked expects the caller to hold it.
   */
  private val lock = ReentrantLock()
  /**
   * Visit ids come from sdk.service.newVisitId whenever the state machine asks for one, and
   * lifecycle records are sent through EllarixScreenTrackerLifecycleSender.
   */
  private val lifecycleStateMachine = EllarixScreenLifecycleStateMachine(
    name,
    typedScreenType,
    ScreenLifecycleSource.NATIVE,
    { sdk.service.newVisitId() },
    EllarixScreenTrackerLifecycleSender(sdk.service),
    simpleName,
    routeArgsProvider,
    deepLinkPattern
  )
  /**
   * Null means no window is open. A window opens on the first counted event or when a lifecycle
   * event leaves a visit active, and each flush restarts it only while a visit is still active.
   */
  private var metricsWindowStartedAt: TimeMark? = null
  private var recompositionCount = 0
  private var stateChangeCount = 0
  private var rememberChurnCount = 0
  private var effectRestartCount = 0
  private var activeEffectCount = 0
  /**
   * Terminal flag: once it is set, every entry point returns early.
   */
  private var isDisposed = false
  /**
   * Set when the composition is gone but the lifecycle is still observed, waiting for a destroy or
   * a restart that ends tracking.
   */
  private var isCompositionDisposed = false
  private var lifecycleOwner: LifecycleOwner? = null
  private val lifecycleObserver = LifecycleEventObserver { _, event ->
    onLifecycleEvent(event)
  }
  private var platformFrameTracker: PlatformFrameTracker? = null
  private var totalFrameCount = 0
  private var jankFrameCount = 0
  /**
   * Starts from the constructor flag and is only ever switched off, by degradeMetricsLocked.
   */
  private var isCompositionMetricsEnabled = isOptionalUiTelemetryEnabled
  private var hasInstallFailureLogged = false
  /**
   * These sets are never cleared, so a second remember of the same index counts as churn across
   * the tracker's whole life, not just within one window.
   */
  private val seenRememberEntityIndices = mutableSetOf<Int>()
  private val seenEffectEntityIndices = mutableSetOf<Int>()
  /**
   * Effects that are remembered and not yet forgotten. activeEffectCount mirrors its size.
   */
  private val activeEffectEntityIndices = mutableSetOf<Int>()
  /**
   * Compared by identity, so two equal but distinct objects each count. It is cleared on flush, so
   * one object counts at most once per window.
   */
  private val invalidatedValues = mutableListOf<Any>()
  /**
   * Method names whose callback failure has already been logged.
   */
  private val callbackFailuresLogged = mutableSetOf<String>()
  private val frameDurationBuffer = FrameDurationBuffer()

  override val currentVisit: VisitContext?
    get() = lifecycleStateMachine.activeVisitContext

  /**
   * Nothing is needed on remember, because the lifecycle is hooked up separately through
   * attachLifecycle.
   */
  override fun onRemembered() = Unit

  /**
   * Forgetting is treated as composition disposal, which may keep watching the lifecycle. An
   * abandoned tracker, which was never remembered, is finalized at once.
   */
  override fun onForgotten() = guardBoundary(sdk.logger, "EllarixScreenTracker.onForgotten") {
    onCompositionDisposed()
  }

  override fun onAbandoned() = guardBoundary(sdk.logger, "EllarixScreenTracker.onAbandoned") {
    finalizeTracker()
  }

  override fun onVisibilityChanged(visible: Boolean) = guardBoundary(sdk.logger, "EllarixScreenTracker.onVisibilityChanged") {
    lock.withLock {
      if (isDisposed) {
        return@guardBoundary
      }
      lifecycleStateMachine.onVisibilityChanged(visible)
    }
  }

  /**
   * Entity types other than the three constants are ignored.
   */
  override fun onTrackedLifecycleRemembered(
    entityType: String,
    entityIndex: Int
  ) = guardBoundary(sdk.logger, "EllarixScreenTracker.onTrackedLifecycleRemembered") {
    lock.withLock {
      if (isDisposed || !isCompositionMetricsEnabled) {
        return@guardBoundary
      }
      when (entityType) {
        TRACKED_ENTITY_REMEMBER -> onRememberProxyRememberedLocked(entityIndex)
        TRACKED_ENTITY_LAUNCHED_EFFECT -> onEffectProxyRememberedLocked(entityIndex)
        TRACKED_ENTITY_DISPOSABLE_EFFECT -> onEffectProxyRememberedLocked(entityIndex)
      }
    }
  }

  /**
   * Only effects are tracked on forget. Remember proxies stay in the seen set, so remembering them
   * again counts as churn.
   */
  override fun onTrackedLifecycleForgotten(
    entityType: String,
    entityIndex: Int
  ) = guardBoundary(sdk.logger, "EllarixScreenTracker.onTrackedLifecycleForgotten") {
    lock.withLock {
      if (isDisposed || !isCompositionMetricsEnabled) {
        return@guardBoundary
      }
      if (entityType == TRACKED_ENTITY_LAUNCHED_EFFECT || entityType == TRACKED_ENTITY_DISPOSABLE_EFFECT) {
        onEffectProxyForgottenLocked(entityIndex)
      }
    }
  }

  override fun onTrackedLifecycleAbandoned(
    entityType: String,
    entityIndex: Int
  ) = guardBoundary(sdk.logger, "EllarixScreenTracker.onTrackedLifecycleAbandoned") {
    lock.withLock {
      if (isDisposed || !isCompositionMetricsEnabled) {
        return@guardBoundary
      }
      if (entityType == TRACKED_ENTITY_LAUNCHED_EFFECT || entityType == TRACKED_ENTITY_DISPOSABLE_EFFECT) {
        onEffectProxyForgottenLocked(entityIndex)
      }
    }
  }

  fun onLifecycleEvent(event: Lifecycle.Event) = guardBoundary(sdk.logger, "EllarixScreenTracker.onLifecycleEvent") {
    // The block returns true when the observer must be removed. That removal runs after unlocking,
    // so the lifecycle is never called while the lock is held.
    val detachAfterUnlock = lock.withLock {
      if (isDisposed) return@guardBoundary

      if (isCompositionDisposed) {
        handlePostDisposalEventLocked(event)
      } else {
        when (event) {
          // On pause the state machine runs first and the forced flush second. On destroy the
          // flush runs first, so it reads the visit context as it was before destroy.
          Lifecycle.Event.ON_PAUSE -> {
            platformFrameTracker?.setTrackingEnabled(false)
            lifecycleStateMachine.onLifecycleEvent(event)
            flushMetricsWindowLocked(force = true)
          }

          Lifecycle.Event.ON_DESTROY -> {
            platformFrameTracker?.setTrackingEnabled(false)
            flushMetricsWindowLocked(force = true)
            lifecycleStateMachine.onLifecycleEvent(event)
          }

          else -> lifecycleStateMachine.onLifecycleEvent(event)
        }
        // Frames are tracked only while a visit is active and metrics are enabled.
        platformFrameTracker?.setTrackingEnabled(
          lifecycleStateMachine.activeVisitContext != null && isCompositionMetricsEnabled
        )
        // Opening the window as soon as a visit becomes active makes windowMs cover the time since
        // then, even if no events follow.
        if (lifecycleStateMachine.activeVisitContext != null && isCompositionMetricsEnabled && metricsWindowStartedAt == null) {
          metricsWindowStartedAt = TimeSource.Monotonic.markNow()
        }
        false
      }
    }
    if (detachAfterUnlock) {
      detachLifecycle()
    }
  }

  // Once the composition is gone, a destroy or a restart ends tracking for good.
  private fun handlePostDisposalEventLocked(event: Lifecycle.Event): Boolean {
    // Destroy, create, start and resume all end tracking and ask for detaching. Pause, stop and
    // any are ignored while waiting.
    return when (event) {
      Lifecycle.Event.ON_DESTROY -> {
        lifecycleStateMachine.onLifecycleEvent(event)
        isDisposed = true
        true
      }

      Lifecycle.Event.ON_CREATE,
      Lifecycle.Event.ON_START,
      Lifecycle.Event.ON_RESUME -> {
        isDisposed = true
        true
      }

      Lifecycle.Event.ON_PAUSE,
      Lifecycle.Event.ON_STOP,
      Lifecycle.Event.ON_ANY -> false
    }
  }

  /**
   * Replays a single event for the current state. A RESUMED owner yields ON_RESUME only, and
   * CREATED or lower yields nothing.
   */
  fun onCurrentLifecycleState(state: Lifecycle.State) {
    when (state) {
      Lifecycle.State.RESUMED -> onLifecycleEvent(Lifecycle.Event.ON_RESUME)
      Lifecycle.State.STARTED -> onLifecycleEvent(Lifecycle.Event.ON_START)
      Lifecycle.State.CREATED,
      Lifecycle.State.INITIALIZED,
      Lifecycle.State.DESTROYED -> Unit
    }
  }

  /**
   * Runs without the lock. Re-attaching the same owner is a no-op, and a new owner first removes
   * the observer from the old one.
   */
  fun attachLifecycle(owner: LifecycleOwner?) = guardBoundary(sdk.logger, "EllarixScreenTracker.attachLifecycle") {
    if (lifecycleOwner === owner) {
      return@guardBoundary
    }
    lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
    lifecycleOwner = owner
    owner?.lifecycle?.let { lifecycle ->
      lifecycle.addObserver(lifecycleObserver)
      onCurrentLifecycleState(lifecycle.currentState)
    }
  }

  private fun detachLifecycle() {
    lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
    lifecycleOwner = null
  }

  fun onRecomposition() = guardBoundary(sdk.logger, "EllarixScreenTracker.onRecomposition") {
    lock.withLock {
      if (isDisposed || !isCompositionMetricsEnabled) {
        return@guardBoundary
      }
      if (currentVisit == null) {
        return@guardBoundary
      }
      ensureMetricsWindowLocked()
      recompositionCount++
    }
  }

  /**
   * A null value counts every time. A non-null value counts once per window, and repeats of the
   * same object are dropped.
   */
  override fun onStateInvalidated(value: Any?) {
    lock.withLock {
      if (isDisposed || !isCompositionMetricsEnabled) {
        return
      }
      if (currentVisit == null) {
        return
      }
      ensureMetricsWindowLocked()
      if (value == null) {
        stateChangeCount++
        return
      }

      // Linear identity scan, so the cost grows with the number of distinct values invalidated in
      // the window.
      val alreadySeen = invalidatedValues.any { it === value }
      if (alreadySeen) {
        return
      }

      invalidatedValues.add(value)
      stateChangeCount++
    }
  }

  /**
   * With force false, nothing is sent until the window reaches METRICS_WINDOW_MS.
   */
  fun flushMetricsWindow(force: Boolean) = guardBoundary(sdk.logger, "EllarixScreenTracker.flushMetricsWindow") {
    lock.withLock {
      flushMetricsWindowLocked(force)
    }
  }

  /**
   * When the tracker is disposed, the new frame tracker is returned as previous and closed
   * immediately. Otherwise the old one is closed outside the lock.
   */
  fun attachPlatformFrameTracker(frameTracker: PlatformFrameTracker) {
    val previous = lock.withLock {
      if (isDisposed) {
        frameTracker
      } else {
        val previous = platformFrameTracker
        platformFrameTracker = frameTracker
        frameTracker.setTrackingEnabled(
          lifecycleStateMachine.activeVisitContext != null && isCompositionMetricsEnabled
        )
        previous
      }
    }
    previous?.close()
  }

  /**
   * Only the currently attached tracker is cleared and closed, so a stale detach call does
   * nothing.
   */
  fun detachPlatformFrameTracker(frameTracker: PlatformFrameTracker) {
    val shouldClose = lock.withLock {
      if (platformFrameTracker === frameTracker) {
        platformFrameTracker = null
        true
      } else {
        false
      }
    }
    if (shouldClose) {
      frameTracker.close()
    }
  }

  /**
   * Frames count only while a visit is current. Their durations feed the percentile buffer for the
   * jank record.
   */
  fun onFrameRendered(
    frameDurationUiNanos: Long,
    isJank: Boolean
  ) {
    lock.withLock {
      if (isDisposed || !isCompositionMetricsEnabled) {
        return
      }
      if (currentVisit == null) {
        return
      }
      ensureMetricsWindowLocked()
      totalFrameCount++
      if (isJank) {
        jankFrameCount++
      }
      frameDurationBuffer.add(frameDurationUiNanos)
    }
  }

  /**
   * Closes frame tracking, flushes a final window, forgets active effects and stops an active
   * visit. If the state machine has not terminated and an owner is attached, the tracker keeps
   * listening for destroy or restart. Otherwise it disposes fully.
   */
  fun onCompositionDisposed() = guardBoundary(sdk.logger, "EllarixScreenTracker.onCompositionDisposed") {
    val detachAfterUnlock = lock.withLock {
      if (isDisposed || isCompositionDisposed) {
        return@guardBoundary
      }

      platformFrameTracker?.close()
      platformFrameTracker = null
      flushMetricsWindowLocked(force = true)
      activeEffectEntityIndices.clear()
      activeEffectCount = 0
      if (lifecycleStateMachine.isActive) {
        lifecycleStateMachine.onLifecycleEvent(Lifecycle.Event.ON_STOP)
      }
      if (!lifecycleStateMachine.isTerminated && lifecycleOwner != null) {
        isCompositionDisposed = true
        false
      } else {
        isDisposed = true
        true
      }
    }
    if (detachAfterUnlock) {
      detachLifecycle()
    }
  }

  /**
   * Logs at most once. The first failure switches composition and frame metrics off for good.
   */
  fun onCompositionObserverInstallFailure(throwable: Throwable) {
    val shouldLog = lock.withLock {
      if (isDisposed || hasInstallFailureLogged) {
        return@withLock false
      }
      hasInstallFailureLogged = true
      degradeMetricsLocked()
      true
    }
    if (shouldLog) {
      sdk.logger.e("[ComposeMetrics] composition_observer_install_failed screen='$name'", throwable)
    }
  }

  /**
   * Logs once per methodName. Each first-time failure calls degradeMetricsLocked again, which
   * leaves the state the same.
   */
  fun onCompositionObserverCallbackFailure(
    methodName: String,
    throwable: Throwable
  ) {
    val shouldLog = lock.withLock {
      if (isDisposed || !callbackFailuresLogged.add(methodName)) {
        return@withLock false
      }
      degradeMetricsLocked()
      true
    }
    if (shouldLog) {
      sdk.logger.e(
        "[ComposeMetrics] composition_observer_callback_failed method='$methodName' screen='$name'",
        throwable
      )
    }
  }

  /**
   * Unlike onCompositionDisposed, this does not send ON_STOP to the state machine before marking
   * the tracker disposed.
   */
  private fun finalizeTracker() {
    val detachAfterUnlock = lock.withLock {
      if (isDisposed) {
        return
      }
      isDisposed = true
      platformFrameTracker?.close()
      platformFrameTracker = null
      flushMetricsWindowLocked(force = true)
      activeEffectEntityIndices.clear()
      activeEffectCount = 0
      true
    }
    if (detachAfterUnlock) {
      detachLifecycle()
    }
  }

  /**
   * The index is recorded even without a current visit, but churn is counted only during one.
   */
  private fun onRememberProxyRememberedLocked(entityIndex: Int) {
    val churn = !seenRememberEntityIndices.add(entityIndex)
    if (churn && currentVisit != null) {
      ensureMetricsWindowLocked()
      rememberChurnCount++
    }
  }

  /**
   * An effect counts as restarted when its index was remembered before at any time, for example
   * remembered, forgotten and then remembered again.
   */
  private fun onEffectProxyRememberedLocked(entityIndex: Int) {
    activeEffectEntityIndices.add(entityIndex)
    activeEffectCount = activeEffectEntityIndices.size
    val restarted = !seenEffectEntityIndices.add(entityIndex)
    if (restarted && currentVisit != null) {
      ensureMetricsWindowLocked()
      effectRestartCount++
    }
  }

  private fun onEffectProxyForgottenLocked(entityIndex: Int) {
    if (activeEffectEntityIndices.remove(entityIndex)) {
      activeEffectCount = activeEffectEntityIndices.size
    }
  }

  /**
   * Sends at most two records: composition metrics and jank. Both use currentVisitContext, so a
   * window can still be sent after the visit stops being active, as long as that context remains.
   */
  private fun flushMetricsWindowLocked(force: Boolean) {
    if (!isCompositionMetricsEnabled) {
      return
    }
    val visit = lifecycleStateMachine.currentVisitContext ?: return
    val windowStartedAt = metricsWindowStartedAt ?: return
    val windowMs = windowStartedAt.elapsedNow().toDouble(DurationUnit.MILLISECONDS)
    // Unless forced, a window is only sent after ten seconds.
    if (!force && windowMs < METRICS_WINDOW_MS) {
      return
    }

    // The jank summary is null when no frames were counted or the buffer returns no percentiles.
    val hasCompositionMetrics = hasCompositionMetricsToSend()
    val jankMetricsSummary = buildJankMetricsSummary()
    // With nothing to send, the counters stay as they are and only the window start moves.
    if (!hasCompositionMetrics && jankMetricsSummary == null) {
      metricsWindowStartedAt = if (lifecycleStateMachine.activeVisitContext != null) {
        TimeSource.Monotonic.markNow()
      } else {
        null
      }
      return
    }

    // A churn, restart or active-effect count of zero is sent as null, as is a negative
    // rememberCount or effectCount.
    if (hasCompositionMetrics) {
      emitUiPerformance(
        UiPerformance(
          screenName = visit.name,
          screenType = visit.screenType,
          screenVisitId = visit.visitId,
          kind = UiPerformanceKind.COMPOSITION_METRICS,
          windowMs = windowMs,
          recompositions = recompositionCount,
          stateChanges = stateChangeCount,
          rememberCount = rememberCount.takeIf { it >= 0 },
          effectCount = effectCount.takeIf { it >= 0 },
          activeEffectCount = activeEffectCount.takeIf { it > 0 },
          rememberChurn = rememberChurnCount.takeIf { it > 0 },
          effectRestarts = effectRestartCount.takeIf { it > 0 }
        )
      )
    }
    if (jankMetricsSummary != null) {
      emitUiPerformance(
        UiPerformance(
          screenName = visit.name,
          screenType = visit.screenType,
          screenVisitId = visit.visitId,
          kind = UiPerformanceKind.JANK,
          windowMs = windowMs,
          jankCount = jankMetricsSummary.jankFrameCount,
          frameCount = jankMetricsSummary.totalFrameCount,
          p50FrameMs = jankMetricsSummary.p50Ms,
          p99FrameMs = jankMetricsSummary.p99Ms
        )
      )
    }
    // activeEffectCount and the seen sets are kept, because they describe the current composition
    // rather than the window.
    recompositionCount = 0
    stateChangeCount = 0
    rememberChurnCount = 0
    effectRestartCount = 0
    totalFrameCount = 0
    jankFrameCount = 0
    invalidatedValues.clear()
    frameDurationBuffer.clear()
    // The next window starts now only while a visit is active. Otherwise it waits for the next
    // counted event.
    metricsWindowStartedAt = if (lifecycleStateMachine.activeVisitContext != null) {
      TimeSource.Monotonic.markNow()
    } else {
      null
    }
  }

  internal fun isOptionalUiTelemetryEnabled(): Boolean = isOptionalUiTelemetryEnabled

  /**
   * Because rememberCount or effectCount of zero or more makes this true, a screen built with
   * rememberCount 3 sends a record every flush, even with 0 recompositions.
   */
  private fun hasCompositionMetricsToSend(): Boolean {
    return recompositionCount > 0 ||
      stateChangeCount > 0 ||
      rememberCount >= 0 ||
      effectCount >= 0 ||
      activeEffectCount > 0 ||
      rememberChurnCount > 0 ||
      effectRestartCount > 0
  }

  /**
   * Clears the window and stops frame tracking. The seen sets are kept, but every entry point
   * checks the flag first, so nothing is counted again.
   */
  private fun degradeMetricsLocked() {
    isCompositionMetricsEnabled = false
    recompositionCount = 0
    stateChangeCount = 0
    rememberChurnCount = 0
    effectRestartCount = 0
    activeEffectCount = 0
    totalFrameCount = 0
    jankFrameCount = 0
    invalidatedValues.clear()
    frameDurationBuffer.clear()
    metricsWindowStartedAt = null
    platformFrameTracker?.setTrackingEnabled(false)
  }

  /**
   * Only opens a window and never restarts one, so events keep adding to the window already open.
   */
  private fun ensureMetricsWindowLocked() {
    if (!isCompositionMetricsEnabled) {
      return
    }
    if (metricsWindowStartedAt == null) {
      metricsWindowStartedAt = TimeSource.Monotonic.markNow()
    }
  }

  /**
   * Both counts and percentiles come from the same window, which flush clears after sending.
   */
  private fun buildJankMetricsSummary(): FrameWindowSummary? {
    if (totalFrameCount == 0) {
      return null
    }
    val percentiles = frameDurationBuffer.percentilesMs() ?: return null
    return FrameWindowSummary(
      totalFrameCount = totalFrameCount,
      jankFrameCount = jankFrameCount,
      p50Ms = percentiles.p50Ms,
      p99Ms = percentiles.p99Ms
    )
  }

}
