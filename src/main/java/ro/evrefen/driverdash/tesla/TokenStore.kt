/*
 * Stores the access and refresh tokens, their absolute expiry time and a pending state string in
 * an encrypted preferences file. Keys are encrypted with AES-SIV and values with AES-GCM. Every
 * write goes through apply, which saves asynchronously.
 */
package ro.evrefen.driverdash.tesla

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Encrypted token persistence (AES-GCM via Android Keystore). */
class TokenStore(context: Context) {
    private val prefs: SharedPreferences = run {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context, "tesla_tokens", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    var accessToken: String?
        get() = prefs.getString("access", null)
        set(v) { prefs.edit().putString("access", v).apply() }

    var refreshToken: String?
        get() = prefs.getString("refresh", null)
        set(v) { prefs.edit().putString("refresh", v).apply() }

    /**
     * Milliseconds since the epoch; it reads 0 when unset, so a missing expiry counts as already
     * expired.
     */
    var expiresAt: Long
        get() = prefs.getLong("expires", 0L)
        set(v) { prefs.edit().putLong("expires", v).apply() }

    var pendingState: String?
        get() = prefs.getString("state", null)
        set(v) { prefs.edit().putString("state", v).apply() }

    val isConnected: Boolean get() = !refreshToken.isNullOrEmpty()

    /**
     * Converts a lifetime in seconds to an absolute time, e.g. 3600 becomes now plus 3,600,000 ms;
     * a null or empty refresh token leaves the stored one in place.
     */
    fun saveTokens(access: String, refresh: String?, expiresInSec: Long) {
        prefs.edit()
            .putString("access", access)
            .apply { if (!refresh.isNullOrEmpty()) putString("refresh", refresh) }
            .putLong("expires", System.currentTimeMillis() + expiresInSec * 1000)
            .apply()
    }

    /**
     * Removes every stored key, which makes isConnected false.
     */
    fun clear() = prefs.edit().clear().apply()
}
