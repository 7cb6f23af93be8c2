/*
 * Shows the launch screen, fetches remote configuration once, and uses its flags to decide which
 * ads to preload and whether a splash interstitial comes before routing onward. Control runs from
 * onResume through fetchAndActivate to getServers and startSplash. startSplash either preloads
 * native ads into the application's shared LiveData holders, or posts null to them when offline or
 * subscribed. Every path ends in startMain, which picks the next activity from baseConfig flags.
 * Delayed steps go through a single handler that onDestroy clears.
 */
package tw.valtavo.ip.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.get
import tw.valtavo.ip.ApplicationClass
import tw.valtavo.ip.R
import tw.valtavo.ip.ads.ApInterstitialAd
import tw.valtavo.ip.ads.BannerState
import tw.valtavo.ip.ads.loadInterSplashPriority
import tw.valtavo.ip.ads.checkInterSplashPriorityFail
import tw.valtavo.ip.ads.showInterSplashPriorityAd
import tw.valtavo.ip.ads.showBannerAdmob
import tw.valtavo.ip.ads.loadHighOrLowNativeAd
import tw.valtavo.ip.ads.loadAndReturnAd
import tw.valtavo.ip.ads.OpenApp
import tw.valtavo.ip.databinding.ActivitySplashBinding
import tw.valtavo.ip.extensions.baseConfig
import tw.valtavo.ip.extensions.beGone
import tw.valtavo.ip.extensions.beVisible
import tw.valtavo.ip.extensions.getServerImageFromAssets
import tw.valtavo.ip.extensions.hideNavigationBar
import tw.valtavo.ip.extensions.isNetworkAvailable
import tw.valtavo.ip.extensions.setCurrentLocale
import tw.valtavo.ip.extensions.toast
import tw.valtavo.ip.helper.adjustUiWithSDK
import tw.valtavo.ip.model.MainServerModel
import tw.valtavo.ip.serverSide.RemoteDatabase

class SplashActivity : BaseClass<ActivitySplashBinding>() {

    override val TAG: String = "splashTag"

    override fun getViewBinding(): ActivitySplashBinding {
        return ActivitySplashBinding.inflate(layoutInflater)
    }

    /**
     * Created with the activity and read at three points: servers_base_url in onResume, the ad
     * flags in startSplash, and welcome_screen in startMain.
     */
    private val remoteConfig: FirebaseRemoteConfig = this.getRemoteConfig()

    /**
     * Set only inside the completion listener, on success and on failure alike, so later resumes
     * of this instance skip the fetch and startSplash.
     */
    private var isRemoteConfigFetched = false

    /**
     * Stays null until loadInterSplashPriority delivers an ad. It is handed to
     * checkInterSplashPriorityFail on every resume, including the first, when it is still null.
     */
    private var interSplashAd: ApInterstitialAd? = null

    // Runs the splash's delayed steps; cleared when the splash is destroyed.
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is turned on only from API 34 upward; older versions keep the default
        // window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            enableEdgeToEdge()
        }

        binding.adjustUiWithSDK()

        // The logo drawable arrives through a callback, so it is set whenever the asset load
        // completes, not at a fixed point in onCreate.
        getServerImageFromAssets("tw.png") {
            binding.imageViewLogo.setImageDrawable(it)
        }
    }


    override fun onResume() {
        super.onResume()
        this.hideNavigationBar(true)

        if (!isRemoteConfigFetched) {
            // The listener is registered with the activity as scope, so the Tasks API drops it if
            // the activity stops before the fetch finishes.
            remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this@SplashActivity) { task ->
                    isRemoteConfigFetched = true
                    if (task.isSuccessful) {
                        Log.d("splashConfiguration", "Config.Fetch isSuccessful")
                    } else {
                        Log.d("splashConfiguration", "Config.Fetch !isSuccessful")
                    }

                    // This runs whether or not the fetch succeeded, so servers are requested and
                    // the splash proceeds even with stale or default configuration.
                    val baseUrl = remoteConfig.get("servers_base_url").asString()
                    Log.d("splashConfiguration", "baseUrl= $baseUrl")

                    ApplicationClass.instance?.getServers(baseUrl = baseUrl)

                    startSplash()
                }

        }

        // Its callback leads to startMain. Because this runs on every resume, the check repeats
        // each time the user returns to the splash.
        checkInterSplashPriorityFail(interSplashAd) {
            Log.e(TAG, "checkInterSplashPriorityFail successfully showed ")
            startMain()
        }

    }

    override fun onDestroy() {
        // Pending postDelayed calls to startMain or to the interstitial load are dropped here, so
        // no activity is launched after the splash is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        setCurrentLocale()
    }

    private fun getServersList(callback: (MainServerModel?) -> Unit) {
        // Hands the callback exactly what RemoteDatabase returned, a model or null.
        RemoteDatabase.getAllServers(this) {
            Log.d(TAG, "RemoteDatabase getAllServers: $it ")
            if (it != null) {
                callback(it)
            } else callback(null)
        }
    }


    // Load the native ad for the Language Activity screen.
    private fun loadLanguageNativeAd() {
        // Null is posted on failure as well, so observers of nativeLanguage receive a value either
        // way. The Main and Welcome loaders below follow the same pattern.
        loadHighOrLowNativeAd(this, getString(R.string.native_language_high), getString(R.string.native_language_low)) { nativeAd, adType ->
            Log.d("nativeAdFlow", "LanguageLoaded: nativeAd:$nativeAd  adType:$adType")
            if (nativeAd != null) {
                ApplicationClass.instance?.nativeLanguage?.postValue(nativeAd)
            } else {
                ApplicationClass.instance?.nativeLanguage?.postValue(null)
            }
        }
    }

    // Load the native ad for the Main screen.
    private fun loadMainNativeAd() {
        loadHighOrLowNativeAd(this, getString(R.string.native_Home_high), getString(R.string.native_Home_low)) { nativeAd, adType ->
            Log.d("nativeAdFlow", "MainLoaded: nativeAd:$nativeAd  adType:$adType")
            if (nativeAd != null) {
                ApplicationClass.instance?.nativeMain?.postValue(nativeAd)
            } else {
                ApplicationClass.instance?.nativeMain?.postValue(null)
            }
        }
    }

    // Load the native ad for the Onboarding screens.
    private fun loadNativeTutorialAd() {
        // Uses a single ad unit with no low-priority fallback, unlike the other native loaders.
        loadAndReturnAd(this, getString(R.string.Native_Onboarding_new)) { nativeAd ->
            if (nativeAd != null) {
                Log.d("NATIVE1=>>>", "boardingFrag1: loadFullScreenNativeAd: onNativeAdLoaded")
                ApplicationClass.instance?.nativeOnBoarding1?.postValue(nativeAd)
            } else {
                Log.d("NATIVE1=>>>", "boardingFrag1: loadFullScreenNativeAd: onAdFailedToLoad")
                ApplicationClass.instance?.nativeOnBoarding1?.postValue(null)
            }
        }
    }

    // Load the native ad for the Welcome screen, high priority first with low-priority fallback.
    private fun loadWelcomeNativeAd() {
        loadHighOrLowNativeAd(this, getString(R.string.native_welcome_high), getString(R.string.native_welcome_low)) { nativeAd, adType ->
            Log.d("nativeAdFlow", "WelcomeLoaded: nativeAd:$nativeAd  adType:$adType")
            if (nativeAd != null) {
                ApplicationClass.instance?.nativeWelcome?.postValue(nativeAd)
            } else {
                ApplicationClass.instance?.nativeWelcome?.postValue(null)
            }
        }
    }

    /**
     * Routing order is language, then welcome, then intro, then home, and every branch finishes
     * the splash. Example: langDone true, welcomeDone false, welcome_screen "0" and introDone
     * false leads to OnBoardingActivity. Any other welcome_screen value leads to WelcomeActivity.
     */
    private fun startMain() {
        Log.d("chksplashdeb", "startSplash 21 ")
        if (!baseConfig.langDone) {
            Log.d("chksplashdeb", "startSplash 22 ")
            startActivity(Intent(this, LanguageActivity::class.java))
            finish()
        } else if (!baseConfig.welcomeDone) {
            val welcomeScreenState = remoteConfig.get("welcome_screen").asString()
            // This is an exact string comparison, so only the literal "0" skips the welcome
            // screen.
            if (welcomeScreenState == "0") {
                if (!baseConfig.introDone) {
                    startActivity(Intent(this, OnBoardingActivity::class.java))
                } else {
                    startActivity(Intent(this, HomeActivity::class.java))
                }
            } else {
                startActivity(Intent(this, WelcomeActivity::class.java))
            }
            finish()
        } else if (!baseConfig.introDone) {
            Log.d("chksplashdeb", "startSplash 23 ")
            startActivity(Intent(this, OnBoardingActivity::class.java))
            finish()
        } else {
            Log.d("chksplashdeb", "startSplash 24 ")
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }
    }

    private fun startSplash() {
        // Ads are loaded only when a network is available and the user is not subscribed.
        // Otherwise the else branch below clears the ad holders.
        if (this.isNetworkAvailable() && !baseConfig.isSubscribed) {
            Log.d("chksplashdeb", "startSplash 1 ")
            // Remote Config
            val appOpenEnabled = remoteConfig.get("app_open").asBoolean()
            Log.d("splashConfiguration", "appOpenEnabled :  $appOpenEnabled")
            // App-open ads are initialised against the application instance, not this activity,
            // and only when the app_open flag is true.
            if (appOpenEnabled) {
                ApplicationClass.instance?.let { OpenApp.initialize(it) }
            }
            val splashBannerEnabled = remoteConfig.get("splash_banner").asBoolean()
            if (splashBannerEnabled) {
                showBannerAdmob(binding.bannerAdView.bannerContainer, this, getString(R.string.banner_ad_id)) { state ->
                    if (state == BannerState.LOADED) {
                        Log.d("chksplashdeb", "startSplash 2 ")
                        binding.lineView.beVisible()
                        binding.bannerAdViewLyt.beVisible()
                        binding.bannerAdView.flShimemr.beGone()
                        binding.bannerAdView.bannerContainer.beVisible()
                    } else {
                        Log.d("chksplashdeb", "startSplash 3 ")
                        binding.bannerAdViewLyt.beGone()
                        binding.lineView.beGone()
                    }
                }
            } else {
                Log.d("chksplashdeb", "startSplash 4 ")
                binding.bannerAdViewLyt.beGone()
                binding.lineView.beGone()
            }
            // Native ads are preloaded only for screens the user has not completed yet. For
            // example, with langDone true the language ad is never requested.
            if (!baseConfig.langDone) {
                Log.d("chksplashdeb", "startSplash 5 ")
                val languageNativeEnabled = remoteConfig.get("language_native").asBoolean()
                if (languageNativeEnabled) {
                    Log.d("chksplashdeb", "startSplash 6 ")
                    loadLanguageNativeAd()
                }

            }
            if (!baseConfig.welcomeDone) {
                val welcomeNativeEnabled = remoteConfig.get("welcome_native").asBoolean()
                if (welcomeNativeEnabled) {
                    loadWelcomeNativeAd()
                }
            }
            if (!baseConfig.introDone) {
                val onBoarding1Enabled = remoteConfig.get("onboarding_native_1").asBoolean()
                if (onBoarding1Enabled) {
                    Log.d("chksplashdeb", "startSplash 8 ")
                    loadNativeTutorialAd()
                }
            }
            // Both flags are read now, before the permission prompt, so a configuration change
            // during the prompt does not affect this run.
            val mainNativeEnabled = remoteConfig.get("main_native").asBoolean()
            val splashInterEnabled = remoteConfig.get("splash_interstitial").asBoolean()
            // Unlike the screen-specific ads above, the main native ad does not depend on any
            // baseConfig completion flag.
            if (mainNativeEnabled) {
                Log.d("chksplashdeb", "startSplash 9 ")
                loadMainNativeAd()
            }

            // The splash continues whether or not permission is granted; a denial only shows a
            // toast.
            handleNotificationPermission { isGranted ->
                if (!isGranted) {
                    Log.d("chksplashdeb", "startSplash 11 ")
                    toast(getString(R.string.post_notification_permission_required))
                }
                Log.d("chksplashdeb", "startSplash 12 ")
                if (splashInterEnabled) {
                    Log.d("chksplashdeb", "startSplash 13 ")
                    // The interstitial starts loading only 3500 ms after the permission result.
                    // Navigation then follows the ad's dismissal or its failure to show, not a timer.
                    handler.postDelayed({
                        Log.d("chksplashdeb", "startSplash 14 ")
                        loadInterSplashPriority(
                            getString(R.string.inter_splash_high),
                            getString(R.string.inter_splash_low)
                        ) { ad ->
                            interSplashAd = ad
                            Log.w(TAG, "loadAdmobInterstitialPriority successful")
                            // The ad is shown only while the process is in the foreground.
                            // Otherwise it stays in interSplashAd, which the next onResume passes
                            // to checkInterSplashPriorityFail.
                            if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                // Both listeners lead to startMain, so a dismissed ad and a failed
                                // show route the same way.
                                showInterSplashPriorityAd(interSplashAd,
                                    successListener = {
                                        startMain()
                                    },
                                    failListener = {
                                        Log.w(TAG, "showInterSplashPriorityAd fail listener invoked")
                                        startMain()
                                    })
                            } else Log.w(TAG, "!!Lifecycle.State.RESUMED")
                        }
                    }, 3500)
                } else {
                    Log.d("chksplashdeb", "startSplash 15 ")
                    // Without the interstitial, navigation waits a fixed 3000 ms after the
                    // permission result.
                    handler.postDelayed({
                        startMain()
                    }, 3000)
                }
            }
        } else {
            Log.d("chksplashdeb", "startSplash 16 ")
            // Here no ads are requested. Holders for the language, its duplicate and onboarding
            // are set to null only while the intro is not done, and nativeMain is always set to
            // null, so those screens' observers receive a value.
            binding.bannerAdViewLyt.beGone()
            if (!baseConfig.introDone) {
                Log.d("chksplashdeb", "startSplash 17 ")
                ApplicationClass.instance?.nativeLanguage?.postValue(null)
                ApplicationClass.instance?.nativeLanguageDup?.postValue(null)
                ApplicationClass.instance?.nativeOnBoarding1?.postValue(null)
            }
            Log.d("chksplashdeb", "startSplash 18 ")
            ApplicationClass.instance?.nativeMain?.postValue(null)
            handleNotificationPermission { isGranted ->
                if (!isGranted) {
                    Log.d("chksplashdeb", "startSplash 19 ")
                    toast(getString(R.string.post_notification_permission_required))
                }
                // Uses the same fixed 3000 ms delay as the ad path without an interstitial, and it
                // goes through the handler, so onDestroy can cancel it.
                handler.postDelayed({
                    Log.d("chksplashdeb", "startSplash 20 ")
                    startMain()
                }, 3000)
            }
        }
    }

}
