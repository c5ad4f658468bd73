/*
 * Tests TokenStore, TeslaSpeedSource and TeslaClient against TeslaServer, with the in-memory key
 * store installed first so that TokenStore can be built under Robolectric. signIn takes the app's
 * code-for-tokens path but saves the tokens with a lifetime the test chooses, so a test can force
 * a refresh. The source tests then wait on the source's state flow for its first connected or
 * disconnected value.
 */
package ro.evrefen.driverdash.tesla

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeslaTest {
    private val tesla = TeslaServer()
    private val client = TeslaClient(tesla.client())
    private lateinit var store: TokenStore

    @Before fun setUp() {
        // This must come before TokenStore is built.
        AndroidKeyStoreStandIn.install()
        store = TokenStore(ApplicationProvider.getApplicationContext())
    }

    @After fun tearDown() = tesla.close()

    /** Signs in at the stand-in and keeps tokens whose access token has `expiresInSec` left. */
    private fun signIn(expiresInSec: Long) = runBlocking {
        // Only redirect_uri and state are sent, since the authorize handler reads nothing else.
        // The code is then cut out of the returned link.
        val back = tesla.browse("${TeslaConfig.AUTHORIZE_URL}?redirect_uri=${TeslaConfig.redirectUri}&state=s")
        val t = client.exchangeCode(back.substringAfter("code=").substringBefore("&"))
        // expiresInSec replaces the server's 28800 s, so the test decides how close the access
        // token is to expiry.
        store.saveTokens(t.access, t.refresh, expiresInSec)
    }

    @Test fun tokensSurviveANewTokenStoreAndClearForgetsThem() {
        store.saveTokens("a", "r", 60)
        store.pendingState = "s"
        // A second store over the same context reads back what the first one wrote, so the values
        // are stored outside the instance.
        val again = TokenStore(ApplicationProvider.getApplicationContext())
        assertEquals(listOf("a", "r", "s"), listOf(again.accessToken, again.refreshToken, again.pendingState))
        assertTrue(again.isConnected)
        again.clear()
        // Clearing through one instance empties the other, since both read the same storage.
        assertEquals(listOf(null, null, null), listOf(store.accessToken, store.refreshToken, store.pendingState))
        assertFalse(store.isConnected)
    }

    /**
     * The test's background scope is cancelled when runTest ends, so the source stops with the
     * test.
     */
    private fun CoroutineScope.source() = TeslaSpeedSource(store, this, client).apply { start() }

    @Test fun anAccessTokenWithUnder60sLeftIsRefreshedFirst() = runTest {
        signIn(expiresInSec = 45)
        val old = store.accessToken
        tesla.mph = 30.0
        assertEquals(48.28, backgroundScope.source().state.first { it.connected }.kmh, 0.01)
        // With 45 s left, the source must refresh before reading: the server counts exactly one
        // refresh, and the stored access token changes. 30 mph is about 48.28 km/h.
        assertEquals(1, tesla.refreshes.get())
        assertNotEquals(old, store.accessToken)
    }

    @Test fun aSleepingCarIsWokenThenReadsItsSpeed() = runTest {
        signIn(expiresInSec = 3600)
        tesla.asleep = true
        tesla.mph = 10.0
        // The first vehicle_data answers 408, so the source must call wake_up once and then read
        // 10 mph, about 16.09 km/h.
        assertEquals(16.09, backgroundScope.source().state.first { it.connected }.kmh, 0.01)
        assertEquals(1, tesla.wakes.get())
    }

    @Test fun withoutARefreshTokenTheSourceIsNotConnected() = runTest {
        signIn(expiresInSec = 3600)
        tesla.mph = 10.0
        val source = backgroundScope.source()
        source.state.first { it.connected }
        store.clear()
        // Once the tokens are cleared, the source drops to not connected but keeps its last speed.
        assertEquals(16.09, source.state.first { !it.connected }.kmh, 0.01)
    }

    @Test fun teslaClientErrorPaths() = runBlocking {
        fun code(call: suspend () -> Any?) =
            (runCatching { runBlocking { call() } }.exceptionOrNull() as TeslaClient.TeslaException).code
        // An HTTP error keeps its status: a code and a token that the stand-in never issued.
        assertEquals(401, code { client.exchangeCode("made-up") })
        assertEquals(401, code { client.firstVehicleVin("made-up") })
        signIn(expiresInSec = 3600)
        tesla.mph = null
        // A null speed in drive_state reads as 0.0 km/h, not null.
        assertEquals(0.0, client.speedKmh(store.accessToken!!, tesla.vin)!!, 0.0)
        MockWebServer().use { canned ->
            canned.start()
            val c = TeslaClient(canned.clientForAllHosts())
            canned.enqueue(MockResponse.Builder().body("""{"refresh_token": "r"}""").build())
            // A token answer without an access token gives code 0, so this error carries no HTTP
            // status.
            assertEquals(0, code { c.refresh("r") })
            canned.enqueue(MockResponse.Builder().body("""{"response": {"state": "online"}}""").build())
            // A response without drive_state gives null.
            assertNull(c.speedKmh("a", "v"))
        }
    }
}
