/*
 * Wraps one private SharedPreferences file as typed properties. Each getter reads its key with a
 * fixed default, and each setter writes with apply(), so the new value is readable at once while
 * the disk write finishes in the background. Instances hold no state of their own, so a value
 * written through one is seen through any other, which lets the baseConfig extension build a new
 * one on each access. Per-server unlock times use a key made of a prefix and the server id.
 */
package tw.valtavo.ip.extensions

import android.content.Context
import android.content.SharedPreferences

/**
 * App settings kept in one SharedPreferences file. Every instance reads and writes the same store.
 */
class BaseConfig(context: Context) {
    /**
     * getSharedPreferences returns the same object for the same name within a process, so every
     * instance shares its in-memory values.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)

    companion object {
        // These strings are the stored keys. Changing one leaves values saved under the old key
        // unread, and the getter falls back to its default.
        private const val PREFS_KEY = "Prefs"
        private const val APP_RUN_COUNT = "app_run_count"
        private const val INTRO_DONE = "intro_done"
        private const val LANG_DONE = "lang_done"
        private const val WELCOME_DONE = "welcome_done"
        private const val IS_FIRST_CONNECTION = "is_first_connection"
        private const val IS_SUBSCRIBED = "is_subscribed"
        private const val SELECTED_LANGUAGE = "selected_language"
        private const val SELECTED_SERVER_COUNTRY = "selected_server_country"
        // A prefix, hence the trailing underscore: server id "3" is stored under
        // server_selected_start_time_3.
        private const val SERVER_SELECTED_START_TIME = "server_selected_start_time_"
        private const val VPN_CONNECTION_START_TIME = "vpn_connection_start_time"
        private const val VPN_CONNECTION_END_TIME = "vpn_connection_end_time"
        private const val VPN_REMAINING_TIME = "vpn_remaining_time"
        private const val VPN_START_TIME = "vpn_start_time"
        private const val VPN_IS_TIMER_RUNNING = "vpn_is_timer_running"
        private const val VPN_IS_RANDOM = "vpn_is_random"

        // Builds a new wrapper on each call; this is cheap because the preference store itself is
        // shared.
        fun newInstance(context: Context) = BaseConfig(context)
    }

    var appRunCount: Int
        get() = prefs.getInt(APP_RUN_COUNT, 0)
        set(appRunCount) = prefs.edit().putInt(APP_RUN_COUNT, appRunCount).apply()

    var introDone: Boolean
        get() = prefs.getBoolean(INTRO_DONE, false)
        set(introDone) = prefs.edit().putBoolean(INTRO_DONE, introDone).apply()

    var langDone: Boolean
        get() = prefs.getBoolean(LANG_DONE, false)
        set(langDone) = prefs.edit().putBoolean(LANG_DONE, langDone).apply()

    var welcomeDone: Boolean
        get() = prefs.getBoolean(WELCOME_DONE, false)
        set(welcomeDone) = prefs.edit().putBoolean(WELCOME_DONE, welcomeDone).apply()

    /**
     * The only flag whose default is true, so a fresh install counts as being before its first
     * connection.
     */
    var isFirstConnection: Boolean
        get() = prefs.getBoolean(IS_FIRST_CONNECTION, true)
        set(isFirstConnection) = prefs.edit().putBoolean(IS_FIRST_CONNECTION, isFirstConnection).apply()

    var isSubscribed: Boolean
        get() = prefs.getBoolean(IS_SUBSCRIBED, false)
        set(isSubscribed) = prefs.edit().putBoolean(IS_SUBSCRIBED, isSubscribed).apply()

    /**
     * A language code such as "en", or "Empty" while none has been chosen.
     */
    var selectedLanguage: String?
        get() = prefs.getString(SELECTED_LANGUAGE, "Empty")
        set(selectedLanguage) = prefs.edit().putString(SELECTED_LANGUAGE, selectedLanguage).apply()

    /**
     * The id of the selected server, or "" while none is selected.
     */
    var selectedServerCountry: String?
        get() = prefs.getString(SELECTED_SERVER_COUNTRY, "")
        set(selectedServerCountry) = prefs.edit().putString(SELECTED_SERVER_COUNTRY, selectedServerCountry).apply()

    /**
     * The time a server was unlocked, in epoch millis, stored per server id; 0 when it is locked.
     */
    val serverSelectedStartTime: (String) -> Long = { id ->
        prefs.getLong(SERVER_SELECTED_START_TIME + id, 0L)
    }

    /**
     * Writes the unlock time for one server id; the reader above returns 0 for any id never
     * written.
     */
    val setServerSelectedStartTime: (String, Long) -> Unit = { id, millis ->
        prefs.edit().putLong(SERVER_SELECTED_START_TIME + id, millis).apply()
    }

    /**
     * The free connection time left in millis; 0 means none is left.
     */
    var vpnConnectionStartTime: Long
        get() = prefs.getLong(VPN_CONNECTION_START_TIME, 0L)
        set(vpnConnectionStartTime) = prefs.edit().putLong(VPN_CONNECTION_START_TIME, vpnConnectionStartTime).apply()

    var vpnConnectionEndTime: Long
        get() = prefs.getLong(VPN_CONNECTION_END_TIME, 0L)
        set(vpnConnectionEndTime) = prefs.edit().putLong(VPN_CONNECTION_END_TIME, vpnConnectionEndTime).apply()

    var vpnRemainingTime: Long
        get() = prefs.getLong(VPN_REMAINING_TIME, 0L)
        set(vpnRemainingTime) = prefs.edit().putLong(VPN_REMAINING_TIME, vpnRemainingTime).apply()

    var vpnStartTime: Long
        get() = prefs.getLong(VPN_START_TIME, 0L)
        set(vpnStartTime) = prefs.edit().putLong(VPN_START_TIME, vpnStartTime).apply()

    var vpnIsTimerRunning: Boolean
        get() = prefs.getBoolean(VPN_IS_TIMER_RUNNING, false)
        set(vpnIsTimerRunning) = prefs.edit().putBoolean(VPN_IS_TIMER_RUNNING, vpnIsTimerRunning).apply()

    /**
     * The property setter already compiles to setVpnIsTimerRunning on the JVM, so this function
     * needs another JVM name to avoid a clash. Both forms write the same key.
     */
    @JvmName("putVpnIsTimerRunning")
    fun setVpnIsTimerRunning(isTimerRunning: Boolean) {
        vpnIsTimerRunning = isTimerRunning
    }

    var vpnIsRandom: Boolean
        get() = prefs.getBoolean(VPN_IS_RANDOM, false)
        set(vpnIsRandom) = prefs.edit().putBoolean(VPN_IS_RANDOM, vpnIsRandom).apply()
}
