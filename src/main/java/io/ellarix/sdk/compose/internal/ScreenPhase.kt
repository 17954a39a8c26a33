package io.ellarix.sdk.compose.internal

/**
 * Lifecycle phase of a Compose screen.
 *
 *  - [Uninitialized] — fresh, no visit started yet.
 *  - [Active] — a visit is in progress; [Active.stage] tracks where in the
 *    visit lifecycle we are.
 *  - [Closed] — the current visit has ended; [Closed.stage] tracks the final
 *    disposition.
 *  - [Terminated] — the end state, keeping only the last visit.
 *
 * The whole hierarchy is sealed so `when` is exhaustive.
 */
internal sealed interface ScreenPhase {

    /** Freshly constructed; nothing has happened yet. */
    public data object Uninitialized : ScreenPhase

    /**
     * Visit in progress. [visit] carries the identity ([ScreenVisit.visitId])
     * and the monotonic timestamps of the visit. [stage] is narrowed to
     * [ActiveStage].
     */
    public data class Active(val visit: ScreenVisit, val stage: ActiveStage) : ScreenPhase

    /**
     * Current visit ended. [stage] is narrowed to [ClosedStage]; [lastVisit]
     * is the visit that was closed.
     */
    public data class Closed(val lastVisit: ScreenVisit, val stage: ClosedStage) : ScreenPhase

    /** Terminal phase; [lastVisit] is the last visit seen. */
    public data class Terminated(val lastVisit: ScreenVisit) : ScreenPhase
}
