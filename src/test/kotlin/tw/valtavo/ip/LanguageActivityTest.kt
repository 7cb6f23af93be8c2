/*
 * Checks the language picker under Robolectric. On first run a choice is saved, langDone is set
 * and the welcome screen opens. Opened from Home's settings, the picker finishes and reopens Home.
 * Both paths apply the new locale, which the tests see through the Spanish text for next. A
 * filtered list must map a tap to the language now shown, not to the one first at that position.
 * Applying a language moves the JVM default locale, so the class keeps the starting one in a field
 * and restores it after each test.
 */
package tw.valtavo.ip

import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tw.valtavo.ip.TestSupport.app
import tw.valtavo.ip.TestSupport.idle
import tw.valtavo.ip.TestSupport.waitUntil
import tw.valtavo.ip.adapter.LanguagesAdapter
import tw.valtavo.ip.activities.HomeActivity
import tw.valtavo.ip.activities.LanguageActivity
import tw.valtavo.ip.activities.WelcomeActivity
import tw.valtavo.ip.extensions.baseConfig

@RunWith(RobolectricTestRunner::class)
class LanguageActivityTest {
    private val locale = Locale.getDefault()

    @Before
    fun setUp() = TestSupport.phone()

    @After
    fun tearDown() = Locale.setDefault(locale)

    /**
     * The row at position 1 is expected to be Spanish, as the asserts check. idle(100) lets the
     * list lay out so that the view holder exists, and ivChecked confirms the highlighted row.
     */
    private fun pickSpanishAndConfirm(
        screen: LanguageActivity = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
    ): LanguageActivity {
        idle(100)
        screen.binding.rvLanguages.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        screen.binding.ivChecked.performClick()
        return screen
    }

    @Test
    fun firstRunChoiceIsAppliedAndLeadsToWelcome() {
        val screen = pickSpanishAndConfirm()
        assertEquals("es", app.baseConfig.selectedLanguage)
        assertTrue(app.baseConfig.langDone)
        assertEquals(WelcomeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals("Siguiente", app.getString(R.string.next))
    }

    @Test
    fun choiceFromSettingsIsAppliedAndCloses() {
        app.baseConfig.langDone = true
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.binding.btnLanguage.performClick()
        val opened = shadowOf(home).nextStartedActivity
        val screen = Robolectric.buildActivity(LanguageActivity::class.java, opened).setup().get()
        // A visible back arrow shows that the screen took the settings path, which depends on the
        // intent Home started being passed in.
        assertTrue(screen.binding.ivBack.isShown)
        pickSpanishAndConfirm(screen)
        assertTrue(screen.isFinishing)
        assertEquals("es", app.baseConfig.selectedLanguage)
        assertEquals("Siguiente", app.getString(R.string.next))
        assertEquals(HomeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun afterASearchTheLanguageNowAtTheTappedPositionIsPicked() {
        val screen = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        idle(100)
        val list = screen.binding.rvLanguages
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()   // English
        (list.adapter as LanguagesAdapter).filter.filter("Fr")
        waitUntil { list.adapter!!.itemCount == 1 }
        idle(100)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()   // Français, now first
        assertEquals("fr", app.baseConfig.selectedLanguage)
    }
}
