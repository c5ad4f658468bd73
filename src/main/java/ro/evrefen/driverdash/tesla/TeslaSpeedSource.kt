/*
 * A single coroutine loop, launched by start and cancelled by stop, gets a valid access token,
 * then a vehicle VIN (cached after the first lookup), then the speed, and publishes each reading
 * into a StateFlow. Every failure path marks the state as not connected and waits before retrying,
 * with the longest wait when no vehicle is found.
 */
package ro.evrefen.driverdash.tesla

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ro.evrefen.driverdash.SpeedClient

/** Polls the Tesla vehicle speed while started and emits it as a SpeedClient.Live.
 *  One speed call per ~2s; an asleep vehicle is woken via a wake_up. */
class TeslaSpeedSource(
    private val store: TokenStore,
    private val scope: CoroutineScope,
    private val client: TeslaClient = TeslaClient(),
) {
    private val _state = MutableStateFlow(SpeedClient.Live())
    val state: StateFlow<SpeedClient.Live> = _state.asStateFlow()

    private var job: Job? = null
    /**
     * Volatile because the polling coroutine writes it; once set it is never cleared, so the VIN
     * lookup runs only until it first succeeds.
     */
    @Volatile private var vin: String? = null

    fun start() {
        // A call while the loop is running does nothing, so only one poller exists; after stop, a
        // new call launches a fresh loop.
        if (job?.isActive == true) return
        job = scope.launch { poll() }
    }

    fun stop() { job?.cancel() }

    private suspend fun CoroutineScope.poll() {
        while (isActive) {
            // A failed token refresh is swallowed here and treated like having no token.
            val access = try { validAccess() } catch (e: Exception) { null }
            if (access == null) { resetState(); delay(2500); continue }
            val v = try {
                vin ?: client.firstVehicleVin(access)?.also { vin = it }
            } catch (e: Exception) { resetState(); delay(3000); continue }
            if (v == null) { resetState(); delay(5000); continue }

            try {
                val kmh = try {
                    client.speedKmh(access, v)
                } catch (e: TeslaClient.TeslaException) {
                    if (e.code == 408) { // asleep — wake it, skip this tick
                        client.wake(access, v); delay(4000); null
                    } else throw e
                }
                if (kmh != null) {
                    _state.value = SpeedClient.Live(kmh, SystemClock.elapsedRealtime(), true)
                }
                delay(1800)
            } catch (e: Exception) {
                resetState()
                delay(3000)
            }
        }
    }

    private fun resetState() {
        // Keeps the last speed and only marks it as not connected.
        _state.value = _state.value.copy(connected = false)
    }

    private suspend fun validAccess(): String? {
        val refresh = store.refreshToken ?: return null
        val at = store.accessToken
        // Reuses the stored token only with more than 60 s left, e.g. expiry 90 s ahead is reused
        // while 45 s ahead forces a refresh.
        if (at != null && store.expiresAt - System.currentTimeMillis() > 60_000) return at
        val r = client.refresh(refresh)
        store.saveTokens(r.access, r.refresh, r.expiresInSec)
        return r.access
    }
}
