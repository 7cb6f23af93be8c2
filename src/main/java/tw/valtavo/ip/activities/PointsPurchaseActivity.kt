/*
 * Shows whether the premium purchase is active, pending or still to buy, and lets the user start
 * buying or close the screen. onCreate builds a GoogleBilling, connects its billing client and
 * observes proMode as LiveData tied to this activity, so each new mode redraws the state. onResume
 * redraws from the current value as well, and onDestroy ends the client connection.
 * showPurchaseState is the one place that picks the label and enables or disables the buy button.
 */
package tw.valtavo.ip.activities

import android.os.Build
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.asLiveData
import tw.valtavo.ip.R
import tw.valtavo.ip.billing.GoogleBilling
import tw.valtavo.ip.databinding.ActivityPointsPurchaseBinding
import tw.valtavo.ip.extensions.baseConfig
import tw.valtavo.ip.extensions.hideNavigationBar
import tw.valtavo.ip.helper.adjustUiWithSDK

/**
 * The premium purchase screen. Buying goes through GoogleBilling, which alone sets
 * baseConfig.isSubscribed.
 */
class PointsPurchaseActivity : BaseClass<ActivityPointsPurchaseBinding>() {

    override val TAG: String = "PointsPurchaseActivity"

    private lateinit var googleBilling: GoogleBilling

    override fun getViewBinding(): ActivityPointsPurchaseBinding {
        return ActivityPointsPurchaseBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is switched on only from UPSIDE_DOWN_CAKE onward, while adjustUiWithSDK
        // pads the root on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            enableEdgeToEdge()
        }
        adjustUiWithSDK(binding)

        googleBilling = GoogleBilling(this)
        googleBilling.setupBillingClient(this)
        googleBilling.proMode.asLiveData().observe(this) { mode ->
            showPurchaseState(mode)
        }

        binding.btnBuy.setOnClickListener {
            googleBilling.startBuyProcess(this)
        }
        binding.btnClose.setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        hideNavigationBar(true)
        // googleBilling is set in onCreate, which always runs before onResume, so the lateinit
        // field is ready here.
        showPurchaseState(googleBilling.proMode.value)
    }

    override fun onDestroy() {
        googleBilling.billingClient.endConnection()
        super.onDestroy()
    }

    private fun showPurchaseState(mode: Int) {
        // Active wins over the mode. With mode 2 and isSubscribed true, the label is "active" and
        // the button is off. With mode 2 and neither source active, the label is pending, but the
        // button stays enabled.
        val active = googleBilling.isProMode() || baseConfig.isSubscribed
        binding.tvPurchaseState.text = getString(
            when {
                active -> R.string.purchase_state_active
                mode == PENDING_PRO_MODE -> R.string.purchase_state_pending
                else -> R.string.purchase_state_buy
            }
        )
        binding.btnBuy.isEnabled = !active
    }

    companion object {
        /**
         * GoogleBilling's proMode value for a pending purchase.
         */
        private const val PENDING_PRO_MODE = 2
    }
}
