package tw.valtavo.ip.extensions

import android.os.SystemClock
import android.view.View

fun View.beGone() {
    visibility = View.GONE
}

fun View.beVisible() {
    visibility = View.VISIBLE
}

fun View.beInvisible() {
    visibility = View.INVISIBLE
}

/**
 * Ignores a tap that comes within a second of the last one handled.
 */
fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    var lastClickTime: Long? = null
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        val last = lastClickTime
        if (last != null && now - last < 1000L) return@setOnClickListener
        lastClickTime = now
        onSafeClick(view)
    }
}
