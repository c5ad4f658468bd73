/*
 * Shows the dashboard and picks its speed feed: the socket client until a Tesla account is stored,
 * the Tesla source after that. onCreate builds the token store and both feeds on lifecycleScope,
 * so their coroutines end with the Activity. onStart starts only the chosen feed, and onStop stops
 * both. connect saves a random state and opens the authorize URL in the browser. The browser's
 * return reaches onAuthReturn through onCreate or onNewIntent; it checks the state, exchanges the
 * code, saves the tokens and switches feeds at once if the Activity is started.
 */
package ro.evrefen.driverdash

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import kotlinx.coroutines.launch
import ro.evrefen.driverdash.tesla.TeslaClient
import ro.evrefen.driverdash.tesla.TeslaConfig
import ro.evrefen.driverdash.tesla.TeslaSpeedSource
import ro.evrefen.driverdash.tesla.TokenStore

/** Full-screen dashboard. Its speed comes from the Tesla account once one is connected, else from
 *  the dashboard socket. */
class MainActivity : ComponentActivity() {

    companion object {
        /** Where the speed socket and the Tesla client go; set before the Activity is created. */
        var wsUrl = BuildConfig.WS_URL
        var teslaClient = TeslaClient()
    }

    private lateinit var store: TokenStore
    private lateinit var speed: SpeedClient
    private lateinit var tesla: TeslaSpeedSource
    /**
     * This is Compose state that the setContent lambda reads, so setting it in onAuthReturn
     * recomposes the screen onto the Tesla feed.
     */
    private var connected by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = TokenStore(this)
        speed = SpeedClient(wsUrl, lifecycleScope)
        tesla = TeslaSpeedSource(store, lifecycleScope, teslaClient)
        // Tokens saved by an earlier run make the Tesla feed the one shown, and the one started
        // from the first onStart.
        connected = store.isConnected
        setContent {
            DriverDashScreen(
                if (connected) tesla.state else speed.state,
                TeslaConfig.isConfigured, connected, ::connect
            )
        }
        onAuthReturn(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        onAuthReturn(intent)
    }

    override fun onStart() {
        super.onStart()
        if (connected) tesla.start() else speed.start()
    }

    override fun onStop() {
        super.onStop()
        // Both feeds are stopped because onAuthReturn may have switched feeds after onStart ran.
        speed.stop()
        tesla.stop()
    }

    /** The connect button's action: opens Tesla's sign-in in the browser, which returns to
     *  driverdash://auth. */
    fun connect() {
        // Each press makes a new value, and only the last one saved in the store is accepted on
        // return, so a return from an earlier press is dropped.
        val state = UUID.randomUUID().toString()
        store.pendingState = state
        val uri = Uri.parse(TeslaConfig.AUTHORIZE_URL).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", TeslaConfig.clientId)
            .appendQueryParameter("redirect_uri", TeslaConfig.redirectUri)
            .appendQueryParameter("scope", TeslaConfig.SCOPE)
            .appendQueryParameter("state", state)
            .build()
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /** Takes the sign-in's return when its state is the one this app sent. */
    private fun onAuthReturn(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != TeslaConfig.APP_REDIRECT_SCHEME || uri.host != TeslaConfig.APP_REDIRECT_HOST) return
        val code = uri.getQueryParameter("code") ?: return
        val state = uri.getQueryParameter("state")
        // A missing or different state drops the return, so a return link that this app did not
        // start cannot store tokens.
        if (state == null || state != store.pendingState) return
        lifecycleScope.launch {
            // This reads the companion's client at this moment, not the one given to the Tesla
            // source in onCreate. An exception or a null result ends the attempt silently and
            // leaves the feed as it was.
            val t = runCatching { teslaClient.exchangeCode(code) }.getOrNull() ?: return@launch
            store.saveTokens(t.access, t.refresh, t.expiresInSec)
            connected = store.isConnected
            // If the Activity is stopped, the next onStart starts the Tesla feed because connected
            // is now true, so no socket is opened in the background.
            if (connected && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                speed.stop()
                tesla.start()
            }
        }
    }
}
