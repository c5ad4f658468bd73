/*
 * Drives DashSim step by step under Robolectric and checks the HUD values it produces: the speed
 * against the limit, the countdown to each turn, the heading after every turn, and the route's
 * return to its first segment.
 */
package ro.evrefen.driverdash

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashSimTest {
    private val sim = DashSim()

    /** Steps until the car turns into the next segment; returns the HUD seen on the way. */
    private fun driveSegment(liveKmh: Double? = null): List<DashSim.Snapshot> {
        val seen = mutableListOf<DashSim.Snapshot>()
        while (true) {
            // Each step passes 0.13. A non-null liveKmh replaces the simulated speed, as the
            // second test checks.
            sim.step(0.13, liveKmh)
            val s = sim.snapshot()
            // Every distance must be a whole number of tens of metres, at least 10, such as "10 m"
            // or "400 m".
            assertTrue(s.manDist, Regex("[1-9]\\d*0 m").matches(s.manDist))
            // A segment ends when the distance goes up, for example from "10 m" to "400 m". The
            // snapshot that starts the next segment is not added to the list.
            if (seen.isNotEmpty() && s.manDist.dropLast(2).toInt() > seen.last().manDist.dropLast(2).toInt()) return seen
            seen += s
        }
    }

    @Test fun cruisesNearTheLimitAndSlowsBeforeTheCorner() {
        val seen = driveSegment()
        val limit = seen.first().limit
        val top = seen.maxOf { it.speed }
        // The top speed must be 4 to 10 above the limit, for example 54 to 60 for a limit of 50.
        assertTrue(top in limit + 4..limit + 10)
        assertTrue(seen.last().speed < top - 15)
        assertEquals("10 m", seen.last().manDist)
    }

    @Test fun liveSpeedOverridesTheSimAndIsOverOnlyAboveLimitPlusFour() {
        sim.step(0.13, null)
        val limit = sim.ui.limit
        sim.step(0.13, limit + 4.0)
        assertEquals(limit + 4, sim.ui.speed)
        assertFalse(sim.ui.over)
        sim.step(0.13, limit + 5.0)
        assertEquals(limit + 5, sim.ui.speed)
        assertTrue(sim.ui.over)
    }

    @Test fun headingFollowsEachTurnAndTheRouteWrapsToItsStart() {
        sim.step(0.13, null)
        val first = sim.snapshot()
        assertEquals("N", first.heading)
        val compass = listOf("N", "E", "S", "W")
        // The 78 turns here and the one drive after them expect a route of 79 segments, after
        // which the first segment comes back.
        repeat(78) {
            val before = sim.snapshot()
            driveSegment(400.0)
            // ↱ counts as one step clockwise in the compass list and any other icon as one step
            // back. The +4 keeps the index non-negative: a left from N gives (0 - 1 + 4) % 4 = 3,
            // which is W.
            val turn = if (before.manIcon == "↱") 1 else -1
            assertEquals(compass[(compass.indexOf(before.heading) + turn + 4) % 4], sim.ui.heading)
        }
        driveSegment(400.0)
        val wrapped = sim.snapshot()
        assertEquals(listOf(first.limit, first.manIcon, first.manRoad, first.heading),
            listOf(wrapped.limit, wrapped.manIcon, wrapped.manRoad, wrapped.heading))
    }
}
