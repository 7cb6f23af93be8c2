/*
 * Shows a list of languages, lets the user pick one and applies it when the check icon is tapped.
 * On the first run, confirming also sets langDone and opens OnBoardingActivity or WelcomeActivity,
 * depending on the remote config value "welcome_screen". On later visits it applies a changed
 * language, finishes, then refreshes the language strings. A native ad from
 * ApplicationClass.nativeLanguage is shown only while intro is not done. When
 * "language_native_dup" is also on, a second ad is preloaded into nativeLanguageDup and shown
 * after the first row tap. onCreate must call initView before initListeners, because the adapter
 * is created there.
 */
package tw.valtavo.ip.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.enableEdgeToEdge
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.remoteconfig.get
import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.R
import tw.valtavo.ip.adapter.LanguagesAdapter
import tw.valtavo.ip.ads.loadHighOrLowNativeAd
import tw.valtavo.ip.ads.showLoadedNativeAd
import tw.valtavo.ip.databinding.ActivityLanguageBinding
import tw.valtavo.ip.extensions.baseConfig
import tw.valtavo.ip.extensions.beGone
import tw.valtavo.ip.extensions.changeLanguage
import tw.valtavo.ip.extensions.hideNavigationBar
import tw.valtavo.ip.helper.adjustUiWithSDK
import tw.valtavo.ip.helper.languagesList
import tw.valtavo.ip.helper.refreshLanguageStrings
import tw.valtavo.ip.model.LanguageModel

class LanguageActivity : BaseClass<ActivityLanguageBinding>() {

    /**
     * Created in initView; touching it before that, as initListeners does, throws because it is
     * lateinit.
     */
    private lateinit var adapter: LanguagesAdapter
    private val remoteConfig = getRemoteConfig()

    var lang = "English"
    private var languageList = ArrayList<LanguageModel>()
    /**
     * Holds a language code. It is seeded from baseConfig in initView, so confirming without
     * tapping a row still passes the empty check whenever a stored value exists.
     */
    private var selectedLanguage = ""
    /**
     * Becomes true only after a row tap, so changeLanguage runs only when the user actually picked
     * a row.
     */
    private var codeChanged = false
    /**
     * Set once the second ad has been displayed, so later row taps skip the ad logic.
     */
    private var isNativeDupLoaded = false

    private fun initListeners() {
        binding.ivBack.setOnClickListener {
            finish()
        }

        // Each tap stores the tapped code. Until the second ad has shown, the tap either observes
        // nativeLanguageDup or hides the ad container, based on the remote flag.
        adapter.setOnClickListener {
            selectedLanguage = it.code
            codeChanged = true
            if (!isNativeDupLoaded) {
                Log.d("nativedup", "initListeners: clicked dup 2 called")
                if (remoteConfig["language_native_dup"].asBoolean()) {
                    showNativeDupAd()
                } else binding.nativeAdvanceAd.beGone()
            }

        }
        binding.ivChecked.setOnClickListener {
            if (selectedLanguage.isEmpty()) return@setOnClickListener
            // The first completed language choice routes into the intro flow and marks it done, so
            // this branch runs once.
            if (!baseConfig.langDone) {
                if (codeChanged)
                    changeLanguage(selectedLanguage)
                baseConfig.langDone = true
                val welcomeScreenState = remoteConfig["welcome_screen"].asString()

                // Only the exact string "0" leads to onboarding; any other value opens the welcome
                // screen.
                if (welcomeScreenState == "0")
                    startActivity(Intent(this, OnBoardingActivity::class.java))
                else
                    startActivity(Intent(this, WelcomeActivity::class.java))

                finish()
            } else {
                // On later visits an unchanged choice just closes. A changed one is applied first,
                // then refreshLanguageStrings runs after finish has been requested.
                if (codeChanged) {
                    changeLanguage(selectedLanguage)
                    finish()
                    refreshLanguageStrings()
                } else finish()
            }
        }
    }

    private fun initView() {
        adapter = LanguagesAdapter(this)
        languageList = languagesList

        binding.rvLanguages.layoutManager = LinearLayoutManager(this)
        binding.rvLanguages.adapter = adapter
        // "Empty" means no language was stored yet, so English is preselected
        baseConfig.selectedLanguage?.let { selectedLanguage = if (it == "Empty") "en" else it }
        adapter.setItems(languageList)
        // A run count of zero hides the back arrow, so the first launch can only leave by
        // confirming a language.
        if (baseConfig.appRunCount == 0)
            binding.ivBack.beGone()
    }

    /**
     * Loads from a high and a low ad unit id. postValue hands the ad to the LiveData that
     * showNativeDupAd observes, even when the observer attaches later.
     */
    private fun loadLanguageNativeDupAd() {
        loadHighOrLowNativeAd(
            this,
            this.getString(R.string.native_language_dup_high),
            this.getString(R.string.native_language_dup_low)
        ) { nativeAd, adType ->
            Log.d("nativeAdFlow", "LanguageDupLoaded: nativeAd:$nativeAd  adType:$adType")
            ApplicationClass.instance?.nativeLanguageDup?.postValue(nativeAd)
        }
    }

    private fun showNativeAd() {
        // The observer is bound to this activity's lifecycle; a null ad hides the container
        // instead of leaving it blank.
        ApplicationClass.instance?.nativeLanguage?.observe(this) { nativeAd ->
            if (nativeAd != null) {
                binding.nativeAdvanceAd.background = null
                this.showLoadedNativeAd(
                    binding.nativeAdvanceAd,
                    R.layout.layout_native_large_language,
                    nativeAd
                )
            } else binding.nativeAdvanceAd.beGone()
        }
    }

    private fun showNativeDupAd() {
        ApplicationClass.instance?.nativeLanguageDup?.observe(this) { nativeAd ->
            if (nativeAd != null) {
                binding.nativeAdvanceAd.background = null
                this.showLoadedNativeAd(
                    binding.nativeAdvanceAd,
                    R.layout.layout_native_large_language,
                    nativeAd
                )
                isNativeDupLoaded = true
            } else binding.nativeAdvanceAd.beGone()
        }
    }



    override fun getViewBinding(): ActivityLanguageBinding {
        return ActivityLanguageBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            enableEdgeToEdge()
        }
        adjustUiWithSDK(binding)

        // Ads are skipped entirely once intro is done, and the container is hidden.
        if (!baseConfig.introDone) {
            val languageNative = remoteConfig["language_native"].asBoolean()
            val isNativeDup = remoteConfig["language_native_dup"].asBoolean()

            if (languageNative) {
                showNativeAd()
                if (isNativeDup) loadLanguageNativeDupAd()
            } else binding.nativeAdvanceAd.beGone()
        } else binding.nativeAdvanceAd.beGone()

        // This order is required: the listeners use the adapter that initView creates.
        initView()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        hideNavigationBar(true)
    }

}
