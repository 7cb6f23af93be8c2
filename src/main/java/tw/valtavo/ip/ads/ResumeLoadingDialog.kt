package tw.valtavo.ip.ads

import android.app.Activity
import android.app.Dialog
import tw.valtavo.ip.R

/**
 * Full-screen loading dialog shown while a full-screen ad is being loaded or opened.
 */
class ResumeLoadingDialog(private val activity: Activity) {
    private val dialog = Dialog(activity, R.style.AppTheme).apply {
        setContentView(R.layout.dialog_resume_loading)
        setCancelable(false)
    }

    fun show() {
        if (!activity.isFinishing && !activity.isDestroyed && !dialog.isShowing) {
            dialog.show()
        }
    }

    fun dismiss() {
        // The window may already be gone with its activity.
        try {
            if (dialog.isShowing) dialog.dismiss()
        } catch (ignore: Exception) {
        }
    }
}
