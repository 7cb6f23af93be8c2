/*
 * Shows a web-hosted privacy policy when a network is available, and otherwise shows a
 * no-connection message with the WebView hidden. onCreate assigns the shared binding, chooses one
 * of the two states once, and wires the close button to finish the activity. The page-finished
 * callback hides the loading indicator that onCreate started. onKeyDown steps the back key through
 * the WebView history before leaving, and onResume hides the navigation bar each time the activity
 * returns.
 */
package tw.valtavo.ip.activities

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

import tw.valtavo.ip.databinding.WebviewPrivacyPolicyBinding
import tw.valtavo.ip.extensions.hideNavigationBar
import tw.valtavo.ip.extensions.isNetworkAvailable
import tw.valtavo.ip.extensions.beGone
import tw.valtavo.ip.extensions.beVisible
import tw.valtavo.ip.extensions.beInvisible
import tw.valtavo.ip.helper.adjustUiWithSDK

class PrivacyPolicyActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; onKeyDown and the page callback read it afterwards, so any earlier
     * access throws UninitializedPropertyAccessException.
     */
    lateinit var binding: WebviewPrivacyPolicyBinding


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WebviewPrivacyPolicyBinding.inflate(layoutInflater)
        // UPSIDE_DOWN_CAKE is API 34, so older devices keep the default window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            enableEdgeToEdge()
        }
        setContentView(binding.root)
        adjustUiWithSDK(binding)

        // Connectivity is checked only here, so if the network returns later the message stays
        // until the activity is created again.
        if (isNetworkAvailable()) {
            binding.noConnectionMessage.beGone()
            binding.webViewPrivacyPolicy.beVisible()
            binding.loadingIndicatorView.smoothToShow()
            // A transparent background lets the layout behind the WebView show while the page
            // loads.
            binding.webViewPrivacyPolicy.setBackgroundColor(Color.TRANSPARENT)
            binding.webViewPrivacyPolicy.settings?.javaScriptEnabled = true
            binding.webViewPrivacyPolicy.loadUrl("https://vpnapp.example/privacy-policy/home")
            binding.webViewPrivacyPolicy.webViewClient =
                object : WebViewClient() {
                    // Runs for every finished page, including pages reached by goBack, so the
                    // indicator is hidden again each time.
                    override fun onPageFinished(view: WebView, url: String) {
                        // Hide loading indicator when the page is loaded
                        binding.loadingIndicatorView.smoothToHide()
                    }
                }
        } else {
            binding.noConnectionMessage.beVisible()
            // Invisible rather than gone keeps the WebView's space in the layout.
            binding.webViewPrivacyPolicy.beInvisible()
        }

        binding.btnClose.setOnClickListener {
            finish()
        }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Check if the back button is pressed and WebView can go back in its history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && binding.webViewPrivacyPolicy.canGoBack()) {
            binding.webViewPrivacyPolicy.goBack() // Go back in WebView history
            return true // Consume the event
        }
        return super.onKeyDown(keyCode, event) // Call superclass to handle other cases
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the bar is hidden again after the user comes back from another
        // screen.
        hideNavigationBar(this, true)
    }
}
