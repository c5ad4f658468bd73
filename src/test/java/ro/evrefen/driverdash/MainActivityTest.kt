package ro.evrefen.driverdash

import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.evrefen.driverdash.tesla.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h448dp-land-mdpi")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        compose.mainClock.autoAdvance = false
    }

    private fun pill() = compose.hud().single { it in setOf("LIVE", "DEMO", "OFFLINE") }

    @Test fun demoDriveWithNoServer() {
        MainActivity.wsUrl = SpeedServer().use { it.url }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.frames(1000)
        val hud = compose.hud()
        val speed = hud[hud.indexOf("km/h") - 1].toInt()
        val limit = hud[hud.indexOf("LIMIT") - 1].toInt()
        assertTrue(speed > 20)
        assertEquals(if (speed > limit + 4) "${speed - limit} over limit" else "Within limit", hud[hud.indexOf("LIMIT") + 1])
        assertEquals("OFFLINE", pill())
    }

    @Test fun liveSpeedFromTheSocketThenThePillFallsBack() = SpeedServer().use { server ->
        MainActivity.wsUrl = server.url
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.frames(100)
        assertEquals("DEMO", pill())
        val sent = SystemClock.elapsedRealtime()
        server.speed(82)
        Thread.sleep(500) // the reading arrives stamped `sent`: the app's clock stands still meanwhile
        compose.frames(100)
        val hud = compose.hud()
        assertEquals("82", hud[hud.indexOf("km/h") - 1])
        assertTrue(hud.contains("${82 - hud[hud.indexOf("LIMIT") - 1].toInt()} over limit"))
        assertEquals("LIVE", pill())
        compose.frames(sent + 2900 - SystemClock.elapsedRealtime())
        assertEquals("LIVE", pill())
        compose.frames(200)
        assertEquals("DEMO", pill())
        server.closeSockets()
        compose.frames(100, realMs = 5)
        assertEquals("OFFLINE", pill())
    }
}
