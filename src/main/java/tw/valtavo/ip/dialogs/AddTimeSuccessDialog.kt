/*
 * Shows a non-cancelable popup as soon as it is constructed, telling the user how many minutes
 * were added. The same minute count fills two text views through format strings. The only way out
 * is the button, which dismisses the dialog and always reports true to the callback.
 */
package tw.valtavo.ip.dialogs

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import tw.valtavo.ip.R
import tw.valtavo.ip.databinding.DialogAddTimeSuccessBinding

class AddTimeSuccessDialog(val activity: Activity,minutes:Int, val callback: (Boolean) -> Unit) {
    private val binding: DialogAddTimeSuccessBinding =
        DialogAddTimeSuccessBinding.inflate(LayoutInflater.from(activity), null, false)
    private var dialog: AlertDialog? = null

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


        // Both resource strings are format templates, so with minutes = 15 each one receives 15 as
        // its argument.
        binding.tvMinutes.text = activity.getString(R.string.add_mins).format(minutes)
        binding.tvMinutes1.text = activity.getString(R.string.mins).format(minutes)
        binding.gotItBtn.setOnClickListener {
            dialog?.dismiss()
            callback(true)
        }

    }
}
