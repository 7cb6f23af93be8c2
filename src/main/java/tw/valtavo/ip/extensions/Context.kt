/*
 * Context and Activity helpers for a settings accessor, network checks and change reporting,
 * navigation bar hiding, permission lookup, app language switching and asset image loading. Some
 * helpers come with a plain-function twin under a @JvmName, so Java code can call them without an
 * extension receiver. The language pair works through BaseConfig: changeLanguage stores the code,
 * and setCurrentLocale reads it back before applying it.
 */
package tw.valtavo.ip.extensions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.IOException
import java.util.Locale

/**
 * An app-side id that getPermissionString maps to the notification permission.
 */
const val PERMISSION_POST_NOTIFICATIONS = 17

/**
 * Built from applicationContext on every access, so callers never keep an Activity alive through
 * it.
 */
val Context.baseConfig: BaseConfig get() = BaseConfig.newInstance(applicationContext)

@JvmName("baseConfigOf")
fun Context.getBaseConfig(): BaseConfig = baseConfig

@JvmName("baseConfigFor")
fun getBaseConfig(context: Context): BaseConfig = context.baseConfig

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * True when the active network runs over Wi-Fi, cellular or ethernet.
 */
fun Context.isNetworkAvailable(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network, or one without known capabilities, counts as offline.
    val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
}

@JvmName("isNetworkAvailableFor")
fun isNetworkAvailable(context: Context): Boolean = context.isNetworkAvailable()

/**
 * Reports the current state at once, then again on the main thread each time it changes.
 */
fun handleConnectionChange(context: Context, callback: (isOnline: Boolean) -> Unit) {
    // isOnline is shared by both callbacks and is only changed inside posts to the main thread.
    // The first report runs synchronously on the caller's thread.
    var isOnline = context.isNetworkAvailable()
    callback(isOnline)
    val handler = Handler(Looper.getMainLooper())
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handler.post {
                // A second onAvailable while already online reports nothing, so the callback sees
                // only changes.
                if (!isOnline) {
                    isOnline = true
                    callback(true)
                }
            }
        }

        override fun onLost(network: Network) {
            handler.post {
                // Losing one network does not mean going offline while another is still active.
                // With Wi-Fi lost and cellular up, isNetworkAvailable is still true, and nothing
                // is reported.
                if (isOnline && !context.isNetworkAvailable()) {
                    isOnline = false
                    callback(false)
                }
            }
        }
    })
}

fun Activity.hideNavigationBar(hide: Boolean) {
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    if (hide) {
        // Hidden bars can still be pulled back briefly by a swipe, and they then hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.navigationBars())
    } else {
        controller.show(WindowInsetsCompat.Type.navigationBars())
    }
}

@JvmName("hideNavigationBarOf")
fun hideNavigationBar(activity: Activity, hide: Boolean) = activity.hideNavigationBar(hide)

fun Context.getPermissionString(id: Int): String = when (id) {
    PERMISSION_POST_NOTIFICATIONS -> Manifest.permission.POST_NOTIFICATIONS
    else -> ""
}

fun Context.hasPermission(permId: Int): Boolean =
    ContextCompat.checkSelfPermission(this, getPermissionString(permId)) == PackageManager.PERMISSION_GRANTED

/**
 * Stores the language code and applies it to this context's and the app's resources.
 */
fun Context.changeLanguage(code: String) {
    baseConfig.selectedLanguage = code
    // Must come after the store, since setCurrentLocale reads the code back from BaseConfig.
    setCurrentLocale()
}

/**
 * Applies the stored language; "Empty" (none chosen yet) leaves the resources as they are.
 */
@Suppress("DEPRECATION")
fun Context.setCurrentLocale() {
    val code = baseConfig.selectedLanguage
    if (code.isNullOrEmpty() || code == "Empty") return
    val locale = Locale.forLanguageTag(code)
    Locale.setDefault(locale)
    // distinct() avoids updating the same Resources twice when this context is the application
    // itself.
    listOf(resources, applicationContext.resources).distinct().forEach { res ->
        val config = Configuration(res.configuration)
        config.setLocale(locale)
        res.updateConfiguration(config, res.displayMetrics)
    }
}

/**
 * Loads an image from the assets; the callback gets null when the file is missing.
 */
fun Context.getServerImageFromAssets(name: String, callback: (drawable: Drawable?) -> Unit) {
    // use closes the stream, and a missing file raises IOException, which yields null. The
    // callback runs synchronously before this function returns.
    val drawable = try {
        assets.open(name).use { Drawable.createFromStream(it, name) }
    } catch (e: IOException) {
        null
    }
    callback(drawable)
}
