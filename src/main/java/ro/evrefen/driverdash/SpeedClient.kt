/*
 * Keeps one WebSocket to the speed URL open while the client is started, and reopens it 2 s after
 * each close or failure. Each reading is published on a StateFlow. start launches the loop in the
 * given scope, and session suspends for the life of one socket. The listener callbacks run on
 * OkHttp's threads and write the state directly. Cancelling the loop's job through stop also
 * cancels the socket, through the cancellation hook.
 */
package ro.evrefen.driverdash

import android.os.SystemClock
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** Live speed from the dashboard's WebSocket while started: each text frame `{"kmh": …}` is a
 *  reading. A closed or failed socket is opened again after a short pause. */
class SpeedClient(
    private val url: String,
    private val scope: CoroutineScope,
    private val http: OkHttpClient = OkHttpClient(),
) {

    /** The last reading in km/h, when it arrived (elapsedRealtime; 0 = none yet), and whether the
     *  socket is up. */
    data class Live(val kmh: Double = 0.0, val atElapsed: Long = 0L, val connected: Boolean = false)

    private val _state = MutableStateFlow(Live())
    val state: StateFlow<Live> = _state.asStateFlow()

    private var job: Job? = null

    fun start() {
        // A second start while the loop runs is ignored, so a client runs at most one loop and one
        // socket.
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                session()
                // Keeps the last speed and only marks the link down.
                _state.value = _state.value.copy(connected = false)
                // The pause also follows a failed connect, so an unreachable server is tried every
                // 2 s rather than in a tight loop.
                delay(2000)
            }
        }
    }

    fun stop() { job?.cancel() }

    /** One socket, from open until it closes or fails. */
    private suspend fun session() = suspendCancellableCoroutine { cont ->
        val ws = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                _state.value = _state.value.copy(connected = true)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // A frame without a number `kmh` is skipped.
                val kmh = runCatching { JSONObject(text).opt("kmh") }.getOrNull() as? Number ?: return
                // A whole new Live rather than a copy, stamped with elapsedRealtime, the clock
                // that atElapsed is measured on.
                _state.value = Live(kmh.toDouble(), SystemClock.elapsedRealtime(), true)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the server's close completes the handshake, so onClosed follows and
                // resumes the session.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (cont.isActive) cont.resume(Unit)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (cont.isActive) cont.resume(Unit)
            }
        })
        // stop's cancel arrives here and cancels the socket at once; the isActive checks above
        // then skip resuming the already cancelled session.
        cont.invokeOnCancellation { ws.cancel() }
    }
}
