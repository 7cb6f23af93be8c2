/*
 * Gives every screen a common start: it applies the stored language, inflates the subclass's
 * binding and sets its root as the content view, in that order, so `binding` is ready for any
 * subclass code after `super.onCreate`. It also hands out the shared remote config instance with
 * fetch settings and bundled defaults applied. Runtime permission requests all go through one
 * request code and one stored callback, and `onRequestPermissionsResult` invokes that callback
 * with whether the first permission was granted.
 */
package tw.valtavo.ip.activities

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.viewbinding.ViewBinding
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import tw.valtavo.ip.R
import tw.valtavo.ip.extensions.PERMISSION_POST_NOTIFICATIONS
import tw.valtavo.ip.extensions.getPermissionString
import tw.valtavo.ip.extensions.hasPermission
import tw.valtavo.ip.extensions.setCurrentLocale
import tw.valtavo.ip.helper.isTiramisuPlus

/**
 * Base screen: sets the binding from getViewBinding() as the content view, in the stored language.
 */
abstract class BaseClass<VB : ViewBinding> : AppCompatActivity() {
    /**
     * The single request code for every permission request made here; results with any other code
     * are ignored by `onRequestPermissionsResult`.
     */
    private val GENERIC_PERM_HANDLER = 100

    open val TAG: String = "BaseClass"

    lateinit var binding: VB

    /**
     * Callback of the pending request. It is cleared at the start of each `handlePermission` call,
     * so a callback left over from an earlier request is not invoked for a new one.
     */
    var actionOnPermission: ((granted: Boolean) -> Unit)? = null

    private val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
    var interval: Long = 0
    private val configSettings = remoteConfigSettings {
        minimumFetchIntervalInSeconds = interval
    }

    abstract fun getViewBinding(): VB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The locale is applied before inflating, so the inflated views pick up strings in the
        // stored language.
        setCurrentLocale()
        binding = getViewBinding()
        setContentView(binding.root)
    }

    /**
     * Applies the settings and the XML defaults on every call before returning the instance. Both
     * calls are asynchronous and are not awaited here.
     */
    fun getRemoteConfig(): FirebaseRemoteConfig {
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        return remoteConfig
    }

    fun handleNotificationPermission(callback: (granted: Boolean) -> Unit) = when {
        // Before Android 13, notifications need no runtime permission.
        !isTiramisuPlus() -> callback(true)
        else -> {
            handlePermission(PERMISSION_POST_NOTIFICATIONS) {
                callback(it)
            }
        }
    }

    /**
     * When the permission is already held, the callback gets true at once and no prompt is shown.
     * Otherwise the callback is stored and the user is prompted, and the answer arrives through
     * `onRequestPermissionsResult`.
     */
    fun handlePermission(permissionId: Int, callback: (granted: Boolean) -> Unit) {
        actionOnPermission = null
        if (hasPermission(permissionId)) {
            callback(true)
            return
        }
        actionOnPermission = callback
        ActivityCompat.requestPermissions(this, arrayOf(getPermissionString(permissionId)), GENERIC_PERM_HANDLER)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, which the platform delivers when the request is interrupted,
        // invokes nothing and leaves the callback stored.
        if (requestCode == GENERIC_PERM_HANDLER && grantResults.isNotEmpty()) {
            actionOnPermission?.invoke(grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }
    }
}
