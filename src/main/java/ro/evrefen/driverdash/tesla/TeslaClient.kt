package ro.evrefen.driverdash.tesla

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Minimal Tesla Fleet API client talking directly to Tesla, using OkHttp and
 * org.json. Handles the OAuth token exchange and refresh, and reads vehicle
 * data such as the car's speed in km/h.
 */
class TeslaClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .build(),
) {

    /**
     * Tesla reports speed in mph; 30 mph × 1.609344 = 48.28 km/h.
     */
    private val mph2kmh = 1.609344

    data class Tokens(val access: String, val refresh: String?, val expiresInSec: Long)

    class TeslaException(val code: Int, message: String) : Exception(message)

    /** Exchange an authorization code for tokens directly with Tesla. */
    suspend fun exchangeCode(code: String): Tokens = withContext(Dispatchers.IO) {
        val form = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("client_id", TeslaConfig.clientId)
            .add("client_secret", TeslaConfig.clientSecret)
            .add("code", code)
            .add("redirect_uri", TeslaConfig.redirectUri)
            .add("audience", TeslaConfig.audience)
            .build()
        parseTokens(post(TeslaConfig.TOKEN_URL, form, bearer = null))
    }

    /** Refresh the access token directly with Tesla. */
    suspend fun refresh(refreshToken: String): Tokens = withContext(Dispatchers.IO) {
        // Unlike the code exchange, refresh sends no client_secret.
        val form = FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("client_id", TeslaConfig.clientId)
            .add("refresh_token", refreshToken)
            .build()
        parseTokens(post(TeslaConfig.TOKEN_URL, form, bearer = null))
    }

    /** Discover the VIN of the first vehicle on the account. Null if there is none or it has no VIN. */
    suspend fun firstVehicleVin(access: String): String? = withContext(Dispatchers.IO) {
        val body = get("${TeslaConfig.audience}/api/1/vehicles", access)
        val arr = body.optJSONArray("response") ?: return@withContext null
        if (arr.length() == 0) null else {
            val v = arr.getJSONObject(0)
            // Prefers "vin" and falls back to "id_s"; if both are missing or empty the result is
            // null, never "".
            v.optString("vin", v.optString("id_s", "")).ifEmpty { null }
        }
    }

    /**
     * Current speed in km/h. Returns 0 when `speed` is null and `null` when
     * the response has no drive_state. Throws TeslaException on HTTP errors.
     */
    suspend fun speedKmh(access: String, vin: String): Double? = withContext(Dispatchers.IO) {
        val vehicle = get(
            "${TeslaConfig.audience}/api/1/vehicles/$vin/vehicle_data" +
                "?endpoints=drive_state",
            access
        ).optJSONObject("response") ?: return@withContext null
        val drive = vehicle.optJSONObject("drive_state") ?: return@withContext null
        // A null speed reads as 0.0, while a missing response or drive_state yields null.
        if (drive.isNull("speed")) 0.0 else mph2kmh * drive.optDouble("speed", 0.0)
    }

    /** Best-effort wake; failures are ignored. */
    suspend fun wake(access: String, vin: String) = withContext(Dispatchers.IO) {
        // Every failure, HTTP status or network, is swallowed; the trailing Unit keeps the return
        // type from being a Result.
        runCatching { post("${TeslaConfig.audience}/api/1/vehicles/$vin/wake_up", FormBody.Builder().build(), access) }
        Unit
    }

    // --- helpers ---

    private fun post(url: String, body: FormBody, bearer: String?): JSONObject {
        val req = Request.Builder()
            .url(url).post(body)
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // Only the first 300 characters of the error body go into the message.
            if (!resp.isSuccessful) throw TeslaException(resp.code, text.take(300))
            // A blank success body becomes an empty object, so callers see absent keys; non-JSON
            // text throws from the JSONObject constructor.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    private fun get(url: String, bearer: String): JSONObject {
        val req = Request.Builder().url(url)
            .header("Authorization", "Bearer $bearer").get().build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw TeslaException(resp.code, text.take(300))
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    private fun parseTokens(json: JSONObject): Tokens {
        val access = json.optString("access_token", "")
        // Code 0 marks a successful response that lacked a token, distinct from any HTTP status.
        if (access.isEmpty()) throw TeslaException(0, "no access_token in response: $json")
        // A missing refresh_token gives null; a missing expires_in defaults to 8 × 3600 = 28800
        // seconds.
        return Tokens(access, json.optString("refresh_token", "").ifEmpty { null },
            json.optLong("expires_in", 8 * 3600L))
    }
}
