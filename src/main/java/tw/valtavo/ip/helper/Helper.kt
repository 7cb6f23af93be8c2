package tw.valtavo.ip.helper

import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewbinding.ViewBinding
import tw.valtavo.ip.R
import tw.valtavo.ip.activities.HomeActivity
import tw.valtavo.ip.model.LanguageModel

val languagesList: ArrayList<LanguageModel> = arrayListOf(
    LanguageModel("English", "en", "flag_en"),
    LanguageModel("Español", "es", "flag_es"),
    LanguageModel("Français", "fr", "flag_fr")
)

fun isTiramisuPlus(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

/**
 * Adds the system bars to the screen root's own padding, so content drawn edge to edge stays clear of them.
 */
fun adjustUiWithSDK(binding: ViewBinding) {
    val root = binding.root
    val left = root.paddingLeft
    val top = root.paddingTop
    val right = root.paddingRight
    val bottom = root.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom)
        insets
    }
}

@JvmName("adjustUiWithSDKOf")
fun ViewBinding.adjustUiWithSDK() = adjustUiWithSDK(this)

/**
 * The ping image for a ping in ms: up to 40 good, up to 70 medium, above that bad.
 */
fun getServerPingImage(ping: Int): Int = when {
    ping <= 40 -> R.drawable.ic_ping_good
    ping <= 70 -> R.drawable.ic_ping_medium
    else -> R.drawable.ic_ping_bad
}

/**
 * Restarts the home screen in a fresh task, so it is built again with the newly applied language.
 */
fun Activity.refreshLanguageStrings() {
    startActivity(
        Intent(this, HomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
}
