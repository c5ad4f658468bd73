// Stand-in for Tesla's sign-in (auth.tesla.com) and Fleet API, on 127.0.0.1 (mockwebserver3): it
// issues its own codes and tokens and accepts only those, lists one VIN, answers drive_state with
// the speed in mph that it holds, or 408 while the car sleeps until wake_up. `client()` is an
// OkHttpClient that sends every request to it; `browse` plays the browser and the redirect relay.
package ro.evrefen.driverdash.tesla

import java.io.Closeable
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class TeslaServer : Closeable {
    val vin = "5YJ3E7EB0TF000001"
    @Volatile var mph: Double? = 0.0
    @Volatile var asleep = false
    /** Lifetime of the access tokens it issues. */
    private val expiresInSec = 28800L
    val refreshes = AtomicInteger()
    val wakes = AtomicInteger()

    private val codes = ConcurrentHashMap.newKeySet<String>()
    private val access = ConcurrentHashMap.newKeySet<String>()
    private val refresh = ConcurrentHashMap.newKeySet<String>()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Sends every request, whatever its host, to this stand-in. */
    fun client() = server.clientForAllHosts()

    /** Opens the authorize URL as the browser would and returns the app's redirect
     *  driverdash://auth?code=…&state=…, as the redirect_uri's relay hands it on. */
    fun browse(authorizeUrl: String): String {
        val location = client().newCall(Request.Builder().url(authorizeUrl).build()).execute()
            .use { it.header("Location") ?: error("no redirect: ${it.code}") }
        return "${TeslaConfig.APP_REDIRECT_SCHEME}://${TeslaConfig.APP_REDIRECT_HOST}?" +
            location.toHttpUrl().encodedQuery
    }

    private fun answer(r: RecordedRequest): MockResponse {
        val path = r.url.encodedPath
        if (path == "/oauth2/v3/authorize") {
            // Redirects at once with a new code and the given state, with no sign-in page, unlike
            // Tesla's authorize endpoint.
            val code = UUID.randomUUID().toString().also { codes += it }
            val back = r.url.queryParameter("redirect_uri")!!.toHttpUrl().newBuilder()
                .addQueryParameter("code", code)
                .addQueryParameter("state", r.url.queryParameter("state")).build()
            return MockResponse.Builder().code(302).setHeader("Location", back).build()
        }
        if (path == "/oauth2/v3/token") {
            val form = "http://x/?${r.body?.utf8()}".toHttpUrl()
            // Only grant_type and the code or refresh token are read. client_id, client_secret and
            // redirect_uri are ignored, unlike Tesla's token endpoint, which checks the client.
            val ok = when (form.queryParameter("grant_type")) {
                "authorization_code" -> codes.remove(form.queryParameter("code"))
                "refresh_token" -> refresh.remove(form.queryParameter("refresh_token"))
                    .also { if (it) refreshes.incrementAndGet() }
                else -> false
            }
            if (!ok) return json(401, JSONObject().put("error", "invalid_grant"))
            val tokens = JSONObject()
                .put("access_token", UUID.randomUUID().toString().also { access += it })
                .put("refresh_token", UUID.randomUUID().toString().also { refresh += it })
                .put("expires_in", expiresInSec)
            return json(200, tokens)
        }
        if (r.headers["Authorization"]?.removePrefix("Bearer ") !in access) {
            return json(401, JSONObject().put("error", "invalid_token"))
        }
        return when (path) {
            "/api/1/vehicles" -> json(200, JSONObject().put("response", JSONArray().put(JSONObject().put("vin", vin))))
            "/api/1/vehicles/$vin/wake_up" -> {
                // The car is online at once here, while Tesla's wake_up can answer before the car
                // has woken.
                asleep = false
                wakes.incrementAndGet()
                json(200, JSONObject().put("response", JSONObject().put("state", "online")))
            }
            "/api/1/vehicles/$vin/vehicle_data" ->
                if (asleep) json(408, JSONObject().put("error", "vehicle unavailable"))
                else json(200, JSONObject().put("response",
                    JSONObject().put("drive_state", JSONObject().put("speed", mph ?: JSONObject.NULL))))
            else -> json(404, JSONObject().put("error", "not found"))
        }
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse.Builder().code(code).setHeader("Content-Type", "application/json").body(body.toString()).build()

    override fun close() = server.close()
}

/** An OkHttpClient that sends every request, whatever its host, to this server. */
fun MockWebServer.clientForAllHosts(): OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
    val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()
    chain.proceed(chain.request().newBuilder().url(url).build())
}.followRedirects(false).build()
