/*
 * Runs the whole MainActivity under Robolectric with a Compose clock stepped by hand, then reads
 * the HUD's texts to check the speed, the over-limit line and the link pill. The socket tests
 * point MainActivity.wsUrl at a local SpeedServer, or at one already closed so that no server
 * answers. The Tesla test points the client at TeslaServer and walks the sign-in from the connect
 * action through the returned link.
 */
package ro.evrefen.driverdash

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ro.evrefen.driverdash.tesla.AndroidKeyStoreStandIn
import ro.evrefen.driverdash.tesla.TeslaClient
import ro.evrefen.driverdash.tesla.TeslaConfig
import ro.evrefen.driverdash.tesla.TeslaServer
import ro.evrefen.driverdash.tesla.TokenStore

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h448dp-land-mdpi")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        // With autoAdvance off, Compose time moves only inside frames, which lets the time-based
        // HUD changes be measured.
        compose.mainClock.autoAdvance = false
    }

    /**
     * Exactly one of the three link labels must be on screen, or single throws.
     */
    private fun pill() = compose.hud().single { it in setOf("LIVE", "DEMO", "OFFLINE") }

    @Test fun demoDriveWithNoServer() {
        // The server closes as soon as its url is read, so that port refuses the socket and the
        // link never comes up.
        MainActivity.wsUrl = SpeedServer().use { it.url }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.frames(1000)
        val hud = compose.hud()
        // The speed is the text just before "km/h", and the limit is the text just before "LIMIT".
        // The text just after "LIMIT" is the over or within line.
        val speed = hud[hud.indexOf("km/h") - 1].toInt()
        val limit = hud[hud.indexOf("LIMIT") - 1].toInt()
        assertTrue(speed > 20)
        // For example, a speed of 57 with a limit of 50 must read "7 over limit", while 54 reads
        // "Within limit".
        assertEquals(if (speed > limit + 4) "${speed - limit} over limit" else "Within limit", hud[hud.indexOf("LIMIT") + 1])
        assertEquals("OFFLINE", pill())
    }

    @Test @Config(qualifiers = "w800dp-h360dp-land-mdpi")
    fun onAPhoneInLandscapeTheHudIsScaledOnce() {
        MainActivity.wsUrl = SpeedServer().use { it.url }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.frames(100)
        val root = compose.onRoot().getBoundsInRoot()
        // The 1000 × 448 dp design is scaled by the smaller ratio: 800/1000 = 0.8 beats 360/448 ≈
        // 0.804. The pill's right edge should then be 400 + 397 × 0.8 = 717.6 dp, within 1 dp.
        val scale = minOf(root.right.value / 1000, root.bottom.value / 448)
        // The pill's text ends 1000 - 26 - 44 - 18 - 15 = 897 dp into the 1000 dp design.
        assertEquals(root.right.value / 2 + (897 - 500) * scale, compose.onNodeWithText("OFFLINE").getBoundsInRoot().right.value, 1f)
    }

    @Test fun liveSpeedFromTheSocketThenThePillFallsBack() = SpeedServer().use { server ->
        MainActivity.wsUrl = server.url
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.frames(100)
        assertEquals("DEMO", pill())
        server.awaitClient()
        val sent = SystemClock.elapsedRealtime()
        server.speed(82)
        Thread.sleep(500) // the reading arrives stamped `sent`: the app's clock stands still meanwhile
        compose.frames(200)
        val hud = compose.hud()
        assertEquals("82", hud[hud.indexOf("km/h") - 1])
        assertTrue(hud.contains("${82 - hud[hud.indexOf("LIMIT") - 1].toInt()} over limit"))
        assertEquals("LIVE", pill())
        // The pill must still read LIVE 2.9 s after the reading and DEMO by 3.1 s, while the
        // socket is still open.
        compose.frames(sent + 2900 - SystemClock.elapsedRealtime())
        assertEquals("LIVE", pill())
        compose.frames(200)
        assertEquals("DEMO", pill())
        server.closeSockets()
        // realMs gives OkHttp's threads real time to deliver the close, so the client marks the
        // link down.
        compose.frames(100, realMs = 5)
        assertEquals("OFFLINE", pill())
    }

    @Test fun connectingATeslaAccountShowsItsSpeedLive() = TeslaServer().use { tesla ->
        MainActivity.wsUrl = SpeedServer().use { it.url }
        MainActivity.teslaClient = TeslaClient(tesla.client())
        tesla.mph = 50.0
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val store = TokenStore(app.get())
        app.get().connect()
        val browser = shadowOf(app.get()).nextStartedActivity.data!!
        assertTrue(browser.toString().startsWith(TeslaConfig.AUTHORIZE_URL + "?"))
        assertEquals(listOf("code", TeslaConfig.clientId, TeslaConfig.redirectUri, TeslaConfig.SCOPE, store.pendingState),
            listOf("response_type", "client_id", "redirect_uri", "scope", "state").map(browser::getQueryParameter))
        val back = tesla.browse(browser.toString())
        // The same return with its state altered must be ignored: no tokens are stored and the
        // pill stays OFFLINE.
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back.replace("state=", "state=x"))))
        compose.frames(500, realMs = 5)
        assertFalse(store.isConnected)
        assertEquals("OFFLINE", pill())
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        // Polls for up to 50 × 100 ms of app time while the code exchange and the first Tesla
        // reading run on real threads.
        for (i in 1..50) if (pill() != "LIVE") compose.frames(100, realMs = 5)
        compose.frames(200) // the HUD's numbers refresh every 0.12 s
        assertTrue(store.isConnected)
        val hud = compose.hud()
        // 50 mph × 1.609 ≈ 80.5, shown as 80 km/h.
        assertEquals("80", hud[hud.indexOf("km/h") - 1])
    }
}
