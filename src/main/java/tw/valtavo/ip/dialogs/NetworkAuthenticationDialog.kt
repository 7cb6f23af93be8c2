/*
 * A dialog fragment that stays bound to VpnStateService from creation to destruction and dismisses
 * itself once the VPN state becomes connecting or connected. It receives state updates only while
 * started: onStart registers it as a listener and onStop unregisters it. Because binding is
 * asynchronous, the service can arrive after onStart, so the connection callback registers the
 * listener then if the dialog is already visible.
 */
package tw.valtavo.ip.dialogs

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import org.strongswan.android.logic.VpnStateService
import tw.valtavo.ip.R

class NetworkAuthenticationDialog : DialogFragment(), VpnStateService.VpnStateListener {

    var mService: VpnStateService? = null
    /**
     * Tracks whether the fragment is between onStart and onStop, so a late service connection
     * knows whether to register.
     */
    private var mVisible: Boolean = false

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // The cast works only for a binder from the local service, which this fragment binds
            // in its own process.
            mService = (iBinder as VpnStateService.LocalBinder).service
            if (mVisible) {
                mService?.registerListener(this@NetworkAuthenticationDialog)
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BIND_AUTO_CREATE starts the service if it is not already running, and mService stays
        // null until the connection callback runs.
        requireActivity().bindService(
            Intent(context, VpnStateService::class.java),
            mServiceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onDestroy() {
        // Pairs with the bind in onCreate; the listener was already removed in onStop.
        activity?.unbindService(mServiceConnection)
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.network_status_dialog, container, false)
    }

    override fun onStart() {
        super.onStart()
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels
        // The width is 85% of the screen, for example 0.85 × 1080 = 918 pixels, and the height
        // follows the content.
        dialog?.window?.setLayout((0.85 * width).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        mVisible = true
        mService?.registerListener(this)
    }

    override fun onStop() {
        super.onStop()
        mVisible = false
        // Stops updates while hidden, so no dismiss is attempted from a stopped fragment.
        mService?.unregisterListener(this)
    }

    /**
     * Any state other than connecting or connected leaves the dialog open.
     */
    override fun stateChanged() {
        when (mService?.state) {
            VpnStateService.State.CONNECTING, VpnStateService.State.CONNECTED -> dismiss()
            else -> {
            }
        }
    }

    companion object {
        fun newInstance(): NetworkAuthenticationDialog {
            val frag = NetworkAuthenticationDialog()
            // The arguments bundle is empty.
            frag.arguments = Bundle()
            return frag
        }
    }
}
