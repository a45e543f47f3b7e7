/*
 * Shows one wallet whose id comes from the Bundle that create builds. Each time the view attaches,
 * it sets up the toolbar, asks walletRepository for the wallets and, on every emission, picks the
 * one with the stored id and fills four text views. If no wallet matches, the views are left as
 * they were. The update button hands the wallet's current selector item and accepted payment types
 * to the navigation handler.
 */
package app.wallet

import analytics.Analytics
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.payment.ui.BasePaymentController
import app.payments.CardUtils
import com.passportparking.mobile.parkomaha.R
import format.CurrencyFormatter
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.wallet.getAllAcceptedOfferPaymentTypes
import io.parking.core.data.wallet.getPaymentSelectorItem
import javax.inject.Inject
import navigation.MainNavigationEventHandler

/**
 * A wallet's details: its name, balance, reload amount and funding source. "Update funding source"
 * opens the payment list in its edit-wallet mode, which saves the card chosen there.
 */
class WalletDetailsController(args: Bundle) : BasePaymentController(args) {

    /**
     * lateinit fields throw if read before injection has set them, as onAttach and the click
     * listener do.
     */
    @Inject
    lateinit var walletRepository: WalletRepository

    @Inject
    lateinit var navigationHandler: MainNavigationEventHandler

    override fun getControllerName() = "wallet_details"

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_wallet_details, container, false)

    /**
     * Analytics.inject runs after the base class has done its own payment setup.
     */
    override fun initPayments() {
        super.initPayments()
        Analytics.inject(this)
    }

    /** The wallet is loaded each time the screen shows, so a funding source just saved shows too. */
    override fun onAttach(view: View) {
        super.onAttach(view)
        setupToolbar(view.findViewById(R.id.toolbar), true)
        // Every Resource with data re-renders the screen. A null data list, or one without the
        // stored id, leaves the screen unchanged.
        walletRepository.getWallets(true).observe(this) { resource ->
            resource.data?.firstOrNull { it.id == args.getLong(WALLET_ID) }?.let { show(view, it) }
        }
    }

    private fun show(view: View, wallet: Wallet) {
        val res = view.resources
        // Formats in the offer's currency and gives "" for a null amount, so a missing balance
        // shows the balance label with nothing filled in.
        fun money(amount: Float?) = amount?.let { CurrencyFormatter.formatCurrency(it, wallet.offer.currency, view.context) }.orEmpty()
        // A card takes precedence over thirdParty, and with neither the funding source text is
        // empty.
        val source = wallet.card?.let { CardUtils.title(it, view.context) } ?: wallet.thirdParty.orEmpty()
        view.findViewById<TextView>(R.id.walletName).text = wallet.offer.name
        view.findViewById<TextView>(R.id.walletBalance).text = res.getString(R.string.wallet_details_balance, money(wallet.balance))
        view.findViewById<TextView>(R.id.walletReloadAmount).text = res.getString(R.string.wallet_details_reload_amount, money(wallet.rechargeAmount))
        view.findViewById<TextView>(R.id.walletFundingSource).text = res.getString(R.string.wallet_details_funding_source, source)
        // Set again on each show. setOnClickListener replaces the previous listener, so the latest
        // wallet's data is the one sent.
        view.findViewById<View>(R.id.updateFundingSourceButton).setOnClickListener {
            navigationHandler.openPaymentMethods(
                router, this, true, false, wallet.getPaymentSelectorItem(), wallet.getAllAcceptedOfferPaymentTypes()
            )
        }
    }

    companion object {
        private const val WALLET_ID = "WALLET_ID"

        /**
         * The id is the only argument. Bundle.getLong would return 0 if it were absent.
         */
        fun create(walletId: Long) = WalletDetailsController(Bundle().apply { putLong(WALLET_ID, walletId) })
    }
}
