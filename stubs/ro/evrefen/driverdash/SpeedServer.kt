// Stand-in for the dashboard's speed socket server (wss://…/ws): a WebSocket server on 127.0.0.1,
// built on OkHttp's mockwebserver3, that sends each speed it is given as {"kmh": …}.
package ro.evrefen.driverdash

import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class SpeedServer : Closeable {
    private val server = MockWebServer()
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        sockets -= webSocket
                        webSocket.close(1000, null)
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        sockets -= webSocket
                    }
                }).build()
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val url: String get() = "ws://127.0.0.1:${server.port}/ws"

    /** Sockets open now. */
    val clients: Int get() = sockets.size

    /** Waits until a socket is open here: the client's side may open a moment before. */
    fun awaitClient() {
        while (sockets.isEmpty()) Thread.sleep(10)
    }

    fun speed(kmh: Number) = send("{\"kmh\": $kmh}")

    fun send(text: String) = sockets.forEach { it.send(text) }

    /** Closes every open socket; the server goes on taking new ones. */
    fun closeSockets() = sockets.forEach {
        sockets -= it
        it.close(1000, "closed by the server")
    }

    override fun close() = server.close()
}
