/*
 * Shows a no-connection dialog as soon as the object is built, sized to its content over a
 * transparent window so the inflated layout draws its own background. Both buttons dismiss it and
 * call callback with true. A back press or outside tap also closes it, but no dismiss listener is
 * set, so callback is not called then.
 */
package tw.valtavo.ip.dialogs

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import tw.valtavo.ip.databinding.NoConnectionDialogBinding

class NetworkUnavailableDialog(val activity: Activity, val callback: (isClose: Boolean) -> Unit) {

    private var dialog: AlertDialog? = null
    private val binding: NoConnectionDialogBinding =
        NoConnectionDialogBinding.inflate(LayoutInflater.from(activity), null, false)

    init {
            dialog = AlertDialog.Builder(activity)
            .setView(binding.root)
            .setCancelable(true)
            .create()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.show()

        // Starts the system wireless settings screen before dismissing, so the user lands there
        // with the dialog already gone.
        binding.ivWifi.setOnClickListener {
            val intent = Intent(
                Settings.ACTION_WIRELESS_SETTINGS
            )
            activity.startActivity(intent)
            dialog?.dismiss()
            callback(true)
        }

        binding.gotItBtn.setOnClickListener {
            dialog?.dismiss()
            callback(true)
        }

    }
}
