/*
 * Checks where the splash screen sends the user and what it loads on the way. splashLeadsTo builds
 * a new splash each time and waits for its next started activity. That lets one test change
 * baseConfig flags and Remote Config between launches and see the route change: language first,
 * then welcome once langDone is set, onboarding once welcome_screen is "0", and Home once welcome
 * and intro are done. Offline, the splash still moves on, with the banner hidden and the native ad
 * LiveData set but empty.
 */
package tw.valtavo.ip

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import com.google.firebase.remoteconfig.RemoteConfigServer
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
import tw.valtavo.ip.TestSupport.waitUntil
import tw.valtavo.ip.activities.HomeActivity
import tw.valtavo.ip.activities.LanguageActivity
import tw.valtavo.ip.activities.OnBoardingActivity
import tw.valtavo.ip.activities.SplashActivity
import tw.valtavo.ip.activities.WelcomeActivity
import tw.valtavo.ip.extensions.baseConfig

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Before
    fun setUp() = TestSupport.phone()

    /** Launches the splash and runs the phone until it starts the next screen. */
    private fun splashLeadsTo(): Pair<SplashActivity, String> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // peek keeps the intent queued, so the nextStartedActivity on the following line can take
        // it.
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        return splash to shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun routesByTheDoneFlagsAndLoadsTheServerList() {
        assertEquals(LanguageActivity::class.java.name, splashLeadsTo().second)
        // The server list arrives in the background, so the test waits for it after the route is
        // known.
        waitUntil { app.serversList.value != null }
        assertTrue(app.serversList.value!!.isNotEmpty())

        app.baseConfig.langDone = true
        assertEquals(WelcomeActivity::class.java.name, splashLeadsTo().second)
        // With welcome_screen set to "0", the welcome screen is skipped although welcomeDone is
        // still false.
        RemoteConfigServer.put("welcome_screen", "0")
        assertEquals(OnBoardingActivity::class.java.name, splashLeadsTo().second)

        app.baseConfig.welcomeDone = true
        app.baseConfig.introDone = true
        assertEquals(HomeActivity::class.java.name, splashLeadsTo().second)
    }

    @Test
    fun offlineStartMovesOnWithoutAds() {
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val (splash, next) = splashLeadsTo()
        assertEquals(LanguageActivity::class.java.name, next)
        assertEquals(View.GONE, splash.binding.bannerAdViewLyt.visibility)
        // isInitialized shows that the splash set nativeMain explicitly, to null, rather than
        // never touching it.
        assertTrue(app.nativeMain.isInitialized)
        assertNull(app.nativeMain.value)
        assertNull(app.nativeLanguage.value)
    }
}
