package ro.evrefen.driverdash.tesla

/**
 * Configuration for Tesla's official Fleet API and the OAuth2 browser flow
 * the app runs itself.
 *
 * The client credentials come from a Tesla Fleet-API app registered at
 * developer.tesla.com. Until they are filled in [isConfigured] is false.
 *
 * Scopes used: openid, offline_access, vehicle_device_data.
 */
object TeslaConfig {
    // Client credentials of the Tesla developer app.
    val clientId = ""
    val clientSecret = ""

    // Fleet API host (EU region).
    val audience = "https://fleet-api.prd.eu.vn.cloud.tesla.com"

    const val AUTHORIZE_URL = "https://auth.tesla.com/oauth2/v3/authorize"
    const val TOKEN_URL = "https://auth.tesla.com/oauth2/v3/token"
    val redirectUri = "https://auth-relay.example/auth/callback"
    const val SCOPE = "openid offline_access vehicle_device_data"

    /** Custom scheme and host used to return into the app. */
    const val APP_REDIRECT_SCHEME = "driverdash"
    const val APP_REDIRECT_HOST = "auth"

    /**
     * Only the two credentials are checked; audience and redirectUri always hold values.
     */
    val isConfigured: Boolean
        get() = clientId.isNotEmpty() && clientSecret.isNotEmpty()
}
