/*
 * Robolectric test of the welcome screen's continue button. With no card picked, the button starts
 * nothing and leaves welcomeDone unset. Once a card is picked, it sets welcomeDone and opens
 * onboarding, or opens the home screen once introDone is set.
 */
package tw.valtavo.ip

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tw.valtavo.ip.TestSupport.app
import tw.valtavo.ip.activities.HomeActivity
import tw.valtavo.ip.activities.OnBoardingActivity
import tw.valtavo.ip.activities.WelcomeActivity
import tw.valtavo.ip.extensions.baseConfig

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    @Before
    fun setUp() = TestSupport.phone()

    /**
     * setup() takes the activity through create, start and resume, so its binding is live before
     * clicks.
     */
    private fun welcome() = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

    @Test
    fun continueOnlyAfterACardIsPicked() {
        val screen = welcome()
        screen.binding.cvContinue.performClick()
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(app.baseConfig.welcomeDone)

        screen.binding.cvSurfAnonymously.performClick()
        screen.binding.cvContinue.performClick()
        assertTrue(app.baseConfig.welcomeDone)
        assertEquals(OnBoardingActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // The home route is checked on a fresh screen with the other card picked.
        app.baseConfig.introDone = true
        val again = welcome()
        again.binding.cvProtectYourData.performClick()
        again.binding.cvContinue.performClick()
        assertEquals(HomeActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
