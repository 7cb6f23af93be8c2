/*
 * Asks the user to confirm a profile connection in a non-cancelable popup that is shown at
 * construction. The optional bundle picks the wording: a true reconnect flag selects the
 * already-connected texts with a reconnect button, and anything else selects the connect texts.
 * The profile name from the same bundle is formatted into the title. The two buttons dismiss the
 * dialog and report true or false to the callback.
 */
package tw.valtavo.ip.dialogs

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import tw.valtavo.ip.R
import tw.valtavo.ip.databinding.DialogConfirmationBinding

class ConfirmationDialog(
    val activity: Activity,
    private val argumentsBundle: Bundle?,
    val callback: (Boolean) -> Unit
) {
    private val binding: DialogConfirmationBinding =
        DialogConfirmationBinding.inflate(LayoutInflater.from(activity), null, false)
    private var dialog: AlertDialog? = null
    /**
     * These are the extras keys read from the argument bundle, so both values must match the keys
     * used by whoever builds that bundle.
     */
    private val PROFILE_NAME = "org.strongswan.android.MainActivity.PROFILE_NAME"
    private val PROFILE_RECONNECT = "org.strongswan.android.MainActivity.RECONNECT"
    init {
        dialog = AlertDialog.Builder(activity)
            .setView(binding.root)
            .setCancelable(false)
            .create()

        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
        )
        dialog?.show()

        val title: Int
        val message: Int
        val positiveButtonText: Int

        // A null bundle, or a missing or false reconnect flag, falls through to the connect
        // wording, because getBoolean returns false for an absent key.
        if (argumentsBundle != null && argumentsBundle.getBoolean(PROFILE_RECONNECT)) {
            title = R.string.vpn_connected
            message = R.string.vpn_profile_connected
            positiveButtonText = R.string.reconnect
        } else {
            title = R.string.connect_profile_question
            message = R.string.replaces_active_connection
            positiveButtonText = R.string.connect
        }

        binding.tvTitle.text = activity.getString(title).format(argumentsBundle?.getString(PROFILE_NAME))
        binding.tvMessage.text = activity.getString(message)
        binding.tvYes.text = activity.getString(positiveButtonText)

        binding.cvYes.setOnClickListener {
            dialog?.dismiss()
            callback(true)
        }
        binding.cvNo.setOnClickListener {
            dialog?.dismiss()
            callback(false)
        }
    }

}
