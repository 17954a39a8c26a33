/*
 * Tests visits that are opened and closed directly on the core for navigation screens, and the
 * flattening of a serializable route object into a map of string arguments.
 */
package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.ScreenType
import io.ellarix.sdk.await
import io.ellarix.sdk.connectDefaultCore
import io.ellarix.sdk.field
import io.ellarix.stubs.EllarixCollector
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.Serializable

class NavigationTest {
    @Serializable
    data class ItemRoute(val id: Int, val tab: String)

    @Test
    fun navigationVisitSendsResumedThenPausedWithTheElapsedTime() = EllarixCollector().use { collector ->
        val core = connectDefaultCore(collector)
        val visit = core.beginNavigationScreenVisit("Settings", ScreenType.COMPOSE)
        Thread.sleep(30)
        core.finishNavigationScreenVisit(visit)
        val events = collector.await(2)
        assertEquals(listOf("RESUMED", "PAUSED"), events.field("state"))
        assertEquals(listOf(visit.currentVisit.visitId.value), events.field("visitId").distinct())
        assertEquals(listOf("DERIVED"), events.field("lifecycleSource").distinct())
        /**
         * The 30 ms sleep before finishing sets a lower bound on the PAUSED event's elapsed time.
         */
        assertTrue(events[1].field("timeInMs")!!.toDouble() >= 30.0)
    }

    @Test
    fun routeArgsFlattenASerializableRouteAndNothingElse() {
        val route = ItemRoute(7, "reviews")
        // Property names become keys and each value is a string, so the Int 7 appears as "7".
        val args = mapOf("id" to "7", "tab" to "reviews")
        assertEquals(args, extractEllarixRouteArgs(ItemRoute.serializer(), route))
        assertEquals(args, extractEllarixRouteArgs(route))
        assertEquals(args, extractEllarixRouteArgsOrNull<ItemRoute>(route))
        // Both a value of another type and a non-serializable object yield null rather than a map.
        assertNull(extractEllarixRouteArgsOrNull<ItemRoute>("settings"))
        assertNull(extractEllarixRouteArgs(Any()))
    }
}
