/*
 * Reads session and player settings from one private SharedPreferences file on each access, so
 * changes written elsewhere show on the next read. Missing strings become empty and a missing
 * token becomes null. The suspend functions never suspend, and autoFrameRate emits the current
 * setting once per collection.
 */
package data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The user's session and player settings, in plain SharedPreferences written at sign-in. */
class UserPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("jellyclient_prefs", Context.MODE_PRIVATE)

    val serverUrl: String get() = prefs.getString("server_url", "") ?: ""
    val userId: String get() = prefs.getString("user_id", "") ?: ""

    fun getToken(): String? = prefs.getString("token", null)

    suspend fun isTunnelingEnabled(): Boolean = prefs.getBoolean("tunneling", false)

    suspend fun isHardwareDecodingPreferred(): Boolean = prefs.getBoolean("hardware_decoding", true)

    suspend fun isAutoFrameRateEnabled(): Boolean = prefs.getBoolean("auto_frame_rate", false)

    val autoFrameRate: Flow<Boolean> = flow { emit(isAutoFrameRateEnabled()) }
}
