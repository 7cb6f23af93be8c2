/*
 * Gives fragments shared helpers: a Firebase Remote Config accessor, a runtime permission request
 * that reports back through a stored callback, a notification-permission wrapper and a
 * no-connection alert. handlePermission stores the callback and issues a request under
 * GENERIC_PERM_HANDLER. onRequestPermissionsResult later passes the first grant result to that
 * callback.
 */
package tw.valtavo.ip.fragments

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import tw.valtavo.ip.R
import tw.valtavo.ip.extensions.PERMISSION_POST_NOTIFICATIONS
import tw.valtavo.ip.extensions.getPermissionString
import tw.valtavo.ip.extensions.hasPermission
import tw.valtavo.ip.helper.isTiramisuPlus

abstract class BaseFragment : Fragment() {
    /**
     * Request code matched in onRequestPermissionsResult; results that carry any other code are
     * not passed to the stored callback.
     */
    private val GENERIC_PERM_HANDLER = 100
    val GPS_PERMISSIONS_CODE = 94854

    var isAskingPermissions = false
    var isAskingPermissionsHandlePermission = false
    var actionOnPermission: ((granted: Boolean) -> Unit)? = null
    var actionOnPermissionHandlePermission: ((granted: Boolean) -> Unit)? = null

    private val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
    var interval: Long = 0
    /**
     * Built once when the fragment is constructed, so it takes the value interval has then (0);
     * assigning interval later does not change these settings.
     */
    private val configSettings = remoteConfigSettings {
        minimumFetchIntervalInSeconds = interval
    }

    /**
     * Each call re-applies the settings and the XML defaults asynchronously and returns the same
     * instance without waiting for either task.
     */
    fun getRemoteConfig(): FirebaseRemoteConfig {
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        return remoteConfig
    }

    /**
     * When isTiramisuPlus() is false the callback receives true with no request; otherwise it goes
     * through handlePermission.
     */
    fun handleNotificationPermission(callback: (granted: Boolean) -> Unit) = when {
        !isTiramisuPlus() -> callback(true)
        else -> {
            handlePermission(PERMISSION_POST_NOTIFICATIONS) {
                callback(it)
            }
        }
    }

    fun handlePermission(permissionId: Int, callback: (granted: Boolean) -> Unit) {
        // Dropping the previous callback first means an earlier pending request can no longer
        // report; if the permission is already held the callback runs at once and nothing is
        // requested.
        actionOnPermissionHandlePermission = null
        if (context?.hasPermission(permissionId) == true) {
            callback(true)
            return
        }
        isAskingPermissionsHandlePermission = true
        actionOnPermissionHandlePermission = callback

        requestPermissions(arrayOf(context?.getPermissionString(permissionId)), GENERIC_PERM_HANDLER)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        isAskingPermissionsHandlePermission = false
        // An empty result means the request was interrupted, and the callback is then never
        // called. Only the first entry is read.
        if (requestCode == GENERIC_PERM_HANDLER && grantResults.isNotEmpty()) {
            actionOnPermissionHandlePermission?.invoke(grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }
    }

    fun showInternetDialog() {
        AlertDialog.Builder(requireActivity())
            .setTitle("Connection Failure")
            .setMessage("Please Connect to the Internet")
            .setPositiveButton(android.R.string.ok) { _, _ ->
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

}
