/*
 * Checks the privacy policy screen under Robolectric. Online, it loads an https page into its
 * WebView, hides the loading indicator once the page finishes, and lets Back step through WebView
 * history. With no active network it shows a message instead, hides the WebView and loads nothing.
 * The shadow WebView records loads and goBack calls, so the test calls page-finished and sets the
 * back-history flag itself.
 */
package tw.valtavo.ip

import android.content.Context
import android.net.ConnectivityManager
import android.view.KeyEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tw.valtavo.ip.TestSupport.app
import tw.valtavo.ip.TestSupport.idle
import tw.valtavo.ip.activities.PrivacyPolicyActivity

@RunWith(RobolectricTestRunner::class)
class PrivacyPolicyActivityTest {
    @Before
    fun setUp() = TestSupport.phone()

    private fun page() = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
    /**
     * A single key-down event is reused for each back press.
     */
    private val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)

    @Test
    fun onlineLoadsThePageAndBackWalksItsHistory() {
        val screen = page()
        val webView = screen.binding.webViewPrivacyPolicy
        val web = shadowOf(webView)
        assertEquals(View.GONE, screen.binding.noConnectionMessage.visibility)
        assertTrue(web.lastLoadedUrl.startsWith("https://"))
        webView.webViewClient.onPageFinished(webView, web.lastLoadedUrl)
        idle(1000)
        assertEquals(View.GONE, screen.binding.loadingIndicatorView.visibility)

        webView.loadUrl(web.lastLoadedUrl + "/terms") // a link on the page; the engine now has history
        // canGoBack is set on the shadow. When it is true, Back must call goBack once; when it is
        // false, the count must stay at 1.
        web.setCanGoBack(true)
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals(1, web.goBackInvocations)
    }

    @Test
    fun offlineShowsTheMessage() {
        // A null active network makes the screen see no connection when it is built right after.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val screen = page()
        assertEquals(View.VISIBLE, screen.binding.noConnectionMessage.visibility)
        assertEquals(View.INVISIBLE, screen.binding.webViewPrivacyPolicy.visibility)
        assertNull(shadowOf(screen.binding.webViewPrivacyPolicy).lastLoadedUrl)
    }
}
