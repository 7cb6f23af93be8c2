/*
 * Extends the strongSwan application to hold app-wide data: a country list read from a bundled
 * JSON file at startup, the server list fetched through RemoteDatabase, and LiveData slots for
 * native ads. onCreate stores the singleton and, for non-subscribers, initializes Mobile Ads and
 * Firebase. getServers runs its fetch inside handleConnectionChange and publishes results with
 * postValue, so observers can watch serverResponseModel and serversList. isListLoaded stops repeat
 * fetches once a usable list has arrived.
 */
package tw.valtavo.ip

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.FirebaseApp
import org.strongswan.android.logic.StrongSwanApplication
import tw.valtavo.ip.extensions.getBaseConfig
import tw.valtavo.ip.extensions.handleConnectionChange
import tw.valtavo.ip.extensions.readToObjectList
import tw.valtavo.ip.model.CountryModel
import tw.valtavo.ip.model.MainServerModel
import tw.valtavo.ip.serverSide.RemoteDatabase
import tw.valtavo.ip.vpn.Server

class ApplicationClass : StrongSwanApplication() {
    var countries: List<CountryModel> = ArrayList()
    var serverResponseModel = MutableLiveData<MainServerModel>()
    /**
     * Set to true only after a response with status true and a non-empty freeServers list, and
     * reset to false when the fetch yields null.
     */
    private var isListLoaded = false


    /**
     * Receives the free-server list on success, or an empty list when the fetch returns null; a
     * response without usable servers leaves it unchanged.
     */
    var serversList = MutableLiveData<ArrayList<Server>>()
    private fun getServersList(
        baseUrl: String,
        callback: (serverModel: MainServerModel?) -> Unit
    ) {
        // Passes the RemoteDatabase result straight through, null included.
        RemoteDatabase.getAllServers(this, baseUrl) {
            Log.d("appClass", "RemoteDatabase getAllServers: $it " )
            if (it != null) {
                callback(it)
            } else {
                callback(null)
            }
        }
    }

    /**
     * Calls the callback exactly once. It passes the name of the first country in list order that
     * matches, or "Unknown" when none does, including when the list is empty. Because forEach is
     * inline, each return leaves this method and not just the current iteration. For example, "uk"
     * matches an entry coded "GB" and yields that entry's name. The alias checks compare
     * countryCode case-sensitively, while the direct check ignores case on both sides.
     */
    fun getCountryNameFromCode(countryCode: String,callback: (countryName: String) -> Unit) {
        countries.forEach {
            // Server codes that differ from the codes in the country list
            if (countryCode == "uk" && it.code.equals("gb", ignoreCase = true)) {
                callback(it.name)
                return
            }
            if (countryCode == "isl" && it.code.equals("is", ignoreCase = true)) {
                callback(it.name)
                return
            }
            if (countryCode == "fl" && it.code.equals("fi", ignoreCase = true)) {
                callback(it.name)
                return
            }
            if (countryCode == "cs" && it.code.equals("rs", ignoreCase = true)) {
                callback(it.name)
                return
            }
            if (countryCode == "dn" && it.code.equals("dk", ignoreCase = true)) {
                callback(it.name)
                return
            }
            if (it.code.equals(countryCode, ignoreCase = true)) {
                callback(it.name)
                return
            }


        }
        callback("Unknown")
    }


    companion object {
        /**
         * The JvmName keeps this property's Java getter from compiling to the same signature as
         * getInstance() below, which would otherwise clash.
         */
        @get:JvmName("currentInstance")
        var instance: ApplicationClass? = null
            private set

        @Synchronized
        fun getInstance(): ApplicationClass? {
            return instance
        }
    }


    /**
     * Each slot starts empty and keeps only the latest NativeAd set on it, so an observer receives
     * the current ad for that slot.
     */
    var nativeLanguage = MutableLiveData<NativeAd>()
    var nativeLanguageDup = MutableLiveData<NativeAd>()

    var nativeWelcome = MutableLiveData<NativeAd>()

    var nativeWelcomeDup = MutableLiveData<NativeAd>()

    var nativeOnBoarding1 = MutableLiveData<NativeAd>()

    var nativeOnBoarding3 = MutableLiveData<NativeAd>()

    var nativeOnBoardingFullScreenAd = MutableLiveData<NativeAd>()

    var nativeMain = MutableLiveData<NativeAd>()

    var nativeExitActivity = MutableLiveData<NativeAd>()

    var nativeExit = MutableLiveData<NativeAd>()

    var nativeConnectingDialog = MutableLiveData<NativeAd>()

    var nativeDisonnectingDialog = MutableLiveData<NativeAd>()

    var nativeSuccess = MutableLiveData<NativeAd>()

    var nativeFreeFragment = MutableLiveData<NativeAd>()


    var nativeCongratulation = MutableLiveData<NativeAd>()

     override fun onCreate() {
        super.onCreate()
        instance = this
        // Subscribers skip ad and Firebase setup, but the country list still loads for everyone.
        if (!getBaseConfig(this).isSubscribed) {
            MobileAds.initialize(this@ApplicationClass) {}
            FirebaseApp.initializeApp(this)
        }
        countries = "larger_countries.json".readToObjectList(this, CountryModel::class.java)

    }
    fun getServers(baseUrl: String) {
        // The lambda receives whether a connection is available. When it is and a list is already
        // loaded, nothing is fetched.
        handleConnectionChange(this){
            if (it) {
                Log.d("appClass", "getServersList internet ok")
                if (isListLoaded){
                    Log.d("appClass", "getServersList isListLoaded")
                    return@handleConnectionChange
                }
                getServersList(baseUrl) {serverModel ->
                    Log.d("splashConfiguration", "getServersList")
                    if (serverModel != null) {
                        // The model is posted even when status is false, but only a true status
                        // with servers updates serversList and isListLoaded.
                        serverResponseModel.postValue(serverModel)
                        if (serverModel.status){
                            if (!serverModel.freeServers.isNullOrEmpty()){
                                val list = serverModel.freeServers
                                if (list != null) {
                                    Log.d("appClass", "getServersList size=${list.size}")
                                    serversList.postValue(list)
                                    isListLoaded = true
                                }
                            }
                        }
                    } else {
                        isListLoaded = false
                        serverResponseModel.postValue(null)
                        serversList.postValue(ArrayList())
                    }
                }

            }else{
                Log.d("appClass", "getServersList internet gone")
                // Without a connection, the same fetch is still attempted while no list is loaded,
                // and its result is handled the same way.
                if (!isListLoaded){
                    Log.d("appClass", "getServersList !isListLoaded")
                    getServersList(baseUrl){model->
                        if (model != null) {
                            serverResponseModel.postValue(model)
                            if (model.status){
                                if (!model.freeServers.isNullOrEmpty()){
                                    val list = model.freeServers
                                    if (list != null) {
                                        Log.d("appClass", "getServersList size=${list.size}")
                                        serversList.postValue(list)
                                        isListLoaded = true
                                    }
                                }
                            }
                        }else{
                            isListLoaded = false
                            serverResponseModel.postValue(null)
                            serversList.postValue(ArrayList())
                        }
                    }
                }
            }
        }
    }


}
