/*
 * Walks the onboarding pager to its end under Robolectric and checks which pages appear, with and
 * without the full-screen native ad page that the native_onboarding_full_scr key turns off.
 * walkThrough records each page's fragment class through the pager's "f" + position tags until the
 * activity starts Home. It then checks the final label and introDone. A separate test checks that
 * a removed ad page no longer reacts to the shared nativeOnBoardingFullScreenAd LiveData.
 */
package tw.valtavo.ip

import android.view.View
import com.google.android.gms.ads.nativead.NativeAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tw.valtavo.ip.TestSupport.app
import tw.valtavo.ip.TestSupport.idle
import tw.valtavo.ip.activities.HomeActivity
import tw.valtavo.ip.activities.OnBoardingActivity
import tw.valtavo.ip.extensions.baseConfig
import tw.valtavo.ip.fragments.OnBoardingFullScreenAdFrag

@RunWith(RobolectricTestRunner::class)
class OnBoardingActivityTest {
    /** Goes through every page (Next, or a swipe where the ad page hides Next), then Get started; returns the pages seen. */
    private fun walkThrough(): List<Class<*>> {
        val screen = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
        val pages = mutableListOf<Class<*>>()
        // peek leaves the started intent in place for the nextStartedActivity check after the
        // loop. The size assert caps the walk at four pages, so a pager that never advances fails
        // instead of looping forever.
        while (shadowOf(screen).peekNextStartedActivity() == null) {
            // One second of main-looper time lets the page change settle and its fragment attach
            // before the tag lookup.
            idle(1000)
            val item = screen.binding.viewPager.currentItem
            pages += screen.supportFragmentManager.findFragmentByTag("f$item")!!.javaClass
            // Next is used when it is shown. On the ad page Next is hidden, so the pager is moved
            // to the following item directly.
            if (screen.binding.btnNextStep.isShown) screen.binding.btnNextStep.performClick()
            else screen.binding.viewPager.currentItem = item + 1
            assertTrue(pages.size <= 4)
        }
        assertEquals(screen.getString(R.string.get_started), screen.binding.tvNextStep.text.toString())
        assertTrue(app.baseConfig.introDone)
        assertEquals(HomeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        return pages
    }

    @Test
    fun fullScreenAdPageIsAmongThePagesWhenOn() {
        TestSupport.phone()
        val pages = walkThrough()
        assertEquals(4, pages.size)
        // Index 2 puts the ad page third of the four, between the regular pages.
        assertEquals(OnBoardingFullScreenAdFrag::class.java, pages[2])
    }

    @Test
    fun aRemovedAdPageNoLongerFollowsTheSharedAd() {
        TestSupport.phone()
        val screen = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
        idle(1000)
        val page = OnBoardingFullScreenAdFrag()
        // Adding the page straight onto the content view puts its lifecycle under the test's
        // control rather than the pager's.
        screen.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        app.nativeOnBoardingFullScreenAd.value = NativeAd("Ad", "Body", "Open")
        val dataLyt = page.requireView().findViewById<View>(R.id.dataLyt)
        assertEquals(View.GONE, dataLyt.visibility)

        screen.supportFragmentManager.beginTransaction().remove(page).commitNow()
        app.nativeOnBoardingFullScreenAd.value = null
        // After removal the view is detached, so clearing the ad must leave dataLyt as it was. A
        // change here would mean the page still follows the LiveData.
        assertEquals(View.GONE, dataLyt.visibility)
    }

    @Test
    fun threePagesWhenTheAdPageIsOff() {
        // With native_onboarding_full_scr set to false, the walk must see three pages and no ad
        // page.
        TestSupport.phone("native_onboarding_full_scr" to "false")
        val pages = walkThrough()
        assertEquals(3, pages.size)
        assertFalse(OnBoardingFullScreenAdFrag::class.java in pages)
    }
}
