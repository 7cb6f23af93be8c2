/*
 * Robolectric tests of three areas. The first is ad loading by flag and subscription. The second
 * is a rewarded ad's loading dialog after the first screen is gone. The third is the offline paths
 * on the server list and the connect button. Each test configures the fake phone through
 * TestSupport and waits for asynchronous loads with waitUntil or idle.
 */
package tw.valtavo.ip

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tw.valtavo.ip.TestSupport.app
import tw.valtavo.ip.TestSupport.idle
import tw.valtavo.ip.TestSupport.waitUntil
import tw.valtavo.ip.activities.HomeActivity
import tw.valtavo.ip.activities.ServerListsActivity
import tw.valtavo.ip.ads.RewardedAdClass
import tw.valtavo.ip.ads.loadAndReturnRewardAd
import tw.valtavo.ip.ads.loadAndShowRewardedAd
import tw.valtavo.ip.ads.showAdmobRewardedAd
import com.google.android.gms.ads.rewarded.RewardedAd
import tw.valtavo.ip.extensions.baseConfig

@RunWith(RobolectricTestRunner::class)
class AdsAndOfflineTest {
    /**
     * setup() takes the activity through create, start and resume, so its onCreate and onResume ad
     * code has run.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    @Test
    fun homeLoadsTheAdsWhoseFlagsAreOnAndNoneForSubscribers() {
        TestSupport.phone("native_exit" to "false")
        val home = home()
        // With native_exit set to "false", the success native ad and the banner load while
        // nativeExit stays null.
        waitUntil { app.nativeSuccess.value != null && home.binding.bannerContainer.childCount > 0 }
        assertNull(app.nativeExit.value)
        assertEquals(View.VISIBLE, home.binding.bannerContainer.visibility)

        // Cleared so that a non-null value after the subscribed screen opens would mean a new
        // load.
        app.nativeSuccess.value = null
        app.baseConfig.isSubscribed = true
        val subscribed = home()
        // No load is expected, so the test idles for a fixed 2000 ms before checking that none
        // happened.
        idle(2000)
        assertNull(app.nativeSuccess.value)
        assertEquals(View.GONE, subscribed.binding.flAdNative.visibility)
        assertEquals(View.GONE, subscribed.binding.bannerContainer.visibility)
    }

    @Test
    fun aRewardedAdShownOnALaterScreenShowsItsLoadingDialogThere() {
        TestSupport.phone()
        val first = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val results = mutableListOf<RewardedAdClass.Companion.STATES>()
        first.get().loadAndShowRewardedAd { results.add(it) }
        // Exactly one result, EARNED, must arrive before the first screen is torn down.
        waitUntil { results == listOf(RewardedAdClass.EARNED) }
        first.pause().stop().destroy()

        val second = home()
        var ad: RewardedAd? = null
        second.loadAndReturnRewardAd(second.getString(R.string.REWARDED_AD_UNIT_ID)) { ad = it }
        waitUntil { ad != null }
        second.showAdmobRewardedAd(ad!!) { results.add(it) }
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        // A themed Dialog wraps its context, so the base context is compared. It must be the
        // second screen, not the destroyed first one.
        assertSame(second, (loading.context as ContextWrapper).baseContext)
        waitUntil { results.size == 2 }
        assertEquals(RewardedAdClass.EARNED, results[1])
    }

    @Test
    fun offlineTheServerListClosesAndConnectShowsTheNoConnectionDialog() {
        TestSupport.phone()
        TestSupport.loadServers()
        // Clears the active network info, so the app code below sees no connection.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

        val list = Robolectric.buildActivity(ServerListsActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast())
        assertTrue(list.isFinishing)

        home().binding.btnConnect.performClick()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ivWifi))
    }
}
