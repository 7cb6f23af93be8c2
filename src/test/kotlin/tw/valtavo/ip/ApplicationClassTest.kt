/*
 * Checks the lookup from server code to country name, and the default and shared values of
 * BaseConfig on a fresh install under Robolectric.
 */
package tw.valtavo.ip

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tw.valtavo.ip.TestSupport.app
import tw.valtavo.ip.extensions.baseConfig
import tw.valtavo.ip.extensions.getBaseConfig

@RunWith(RobolectricTestRunner::class)
class ApplicationClassTest {
    /**
     * Reads the name only if getCountryNameFromCode calls back before returning; otherwise the
     * result stays empty.
     */
    private fun countryOf(code: String): String {
        var name = ""
        app.getCountryNameFromCode(code) { name = it }
        return name
    }

    @Test
    fun serverCodesNameTheirCountries() {
        // Short codes such as uk, isl, fl, cs and dn are accepted alongside ISO ones. "De" still
        // resolves, while "UK" and unknown codes give "Unknown".
        assertEquals("United Kingdom", countryOf("uk"))
        assertEquals("Iceland", countryOf("isl"))
        assertEquals("Finland", countryOf("fl"))
        assertEquals("Serbia", countryOf("cs"))
        assertEquals("Denmark", countryOf("dn"))
        assertEquals("United Kingdom", countryOf("gb"))
        assertEquals("Germany", countryOf("De"))
        assertEquals("Unknown", countryOf("UK"))
        assertEquals("Unknown", countryOf("zz"))
    }

    @Test
    fun freshSettingsAreWhatTheScreensExpect() {
        val config = app.baseConfig
        assertEquals("Empty", config.selectedLanguage)
        assertTrue(config.isFirstConnection)
        assertEquals(0L, config.vpnConnectionStartTime)
        assertFalse(config.langDone || config.welcomeDone || config.introDone || config.isSubscribed)
        assertEquals("", config.selectedServerCountry)
        assertEquals(0L, config.serverSelectedStartTime("3"))

        // Written through one instance and read through new ones from getBaseConfig, which shows
        // that the store is shared.
        config.welcomeDone = true
        config.setServerSelectedStartTime("3", 42L)
        assertTrue(app.getBaseConfig().welcomeDone)
        assertEquals(42L, app.getBaseConfig().serverSelectedStartTime.invoke("3"))
    }
}
