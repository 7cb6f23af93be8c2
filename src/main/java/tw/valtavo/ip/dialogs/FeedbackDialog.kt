/*
 * Builds and shows the feedback dialog as soon as the object is constructed. Its button dismisses
 * the dialog and calls the callback with true, while a back press or an outside touch closes it
 * without calling the callback.
 */
package tw.valtavo.ip.dialogs

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import tw.valtavo.ip.databinding.DialogFeedbackBinding

class FeedbackDialog(val activity: Activity, val callback: (result: Boolean) -> Unit) {
    private val binding: DialogFeedbackBinding
    private var dialog: AlertDialog? = null

    init {
        binding = DialogFeedbackBinding.inflate(LayoutInflater.from(activity), null, false)
        dialog = AlertDialog.Builder(activity)
            .setView(binding.root)
            .setCancelable(true).create()
        dialog?.setCanceledOnTouchOutside(true)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Wrap-content sizing, together with the transparent window background, lets the inflated
        // layout set the visible size and shape.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.show()
        binding.feedbackBtn.setOnClickListener {
            dialog?.dismiss()
            callback.invoke(true)
        }
    }
}
