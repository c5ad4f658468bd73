/*
 * Checks SpeedClient against a local SpeedServer on the real Default dispatcher. Bad frames are
 * dropped without a reconnect, and a closed socket keeps the last speed and is opened again.
 */
package ro.evrefen.driverdash

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeedClientTest {
    private val server = SpeedServer()
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * The client starts as the test instance is built, so every test begins with it already
     * connecting.
     */
    private val client = SpeedClient(server.url, scope).apply { start() }

    @After fun tearDown() {
        scope.cancel()
        server.close()
    }

    /**
     * Waits up to 10 s of real time for the first state that matches.
     */
    private fun await(what: (SpeedClient.Live) -> Boolean) =
        runBlocking { withTimeout(10_000) { client.state.first(what) } }

    @Test fun framesWithoutKmhAreSkippedAndTheSocketStaysUp() {
        server.awaitClient()
        server.send("""{"speed": 50}""")
        server.send("""{"kmh": "fast"}""")
        server.send("not json")
        Thread.sleep(300)
        // All three frames were dropped: the state is still the empty reading, marked only as
        // connected.
        assertEquals(SpeedClient.Live(connected = true), client.state.value)
        server.speed(42.5)
        assertEquals(42.5, await { it.kmh != 0.0 }.kmh, 0.0)
        // Still the first socket, because no bad frame closed it.
        assertEquals(1, server.clients)
    }

    @Test fun aClosedSocketIsNotConnectedAndTheClientReconnects() {
        server.awaitClient()
        server.speed(30)
        await { it.kmh == 30.0 }
        server.closeSockets()
        assertEquals(30.0, await { !it.connected }.kmh, 0.0)
        server.awaitClient()
        server.speed(31)
        await { it.kmh == 31.0 }
    }
}
