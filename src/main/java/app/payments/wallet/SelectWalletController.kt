/*
 * Lets the user pick a wallet offer for a quote and hands that choice back to the calling screen
 * without funding anything here. Offers load through requestWalletOffers, and QuoteOffersCallback
 * maps them to wallet items. updatePaymentView builds a cost breakdown from the escrow hold and
 * the lowest offer. The confirm listener checks the payment type and selection, publishes the
 * purchase, sets the card-list flag when needed and pops the screen.
 */
package app.payments.wallet

import android.os.Bundle
import android.view.View
import com.passportparking.mobile.parkomaha.R
import notification.SnackbarMessage
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.offerOptions
import io.parking.core.ui.widgets.details.DetailsView

class SelectWalletController(args: Bundle) : WalletSelectionFragment(args) {

    private var screenName: String = "select_wallet"

    /**
     * The payment type check runs first, so a tap with no type always shows the message even if
     * other values are also missing.
     */
    private val clickListener = View.OnClickListener {
        if (paymentSelector.paymentItem == null) {
            enqueueNotification(
                SnackbarMessage.fromText(
                    resources?.getString(R.string.error_payment_type_required)
                        ?: "Please select a valid payment type to continue"
                )
            )
            return@OnClickListener
        }

        // A missing payment or wallet ends the tap silently, after the type check has passed.
        val payment = viewModel.selectedPayment.value ?: return@OnClickListener
        val wallet = paymentSharedViewModel.selectedWalletItem ?: return@OnClickListener

        // The choice is only published; the screen then closes without calling any funding
        // request.
        publishWalletPurchase(payment, wallet)

        if (args.getBoolean("FROM_CHECKOUT_CARD_LIST", false)) {
            paymentSharedViewModel.setCardListFlag(true)
        }

        popController()
    }

    override fun getControllerName() = screenName

    override fun getConfirmClickListener(): View.OnClickListener = clickListener

    /**
     * Unlike the funding screen's callback, this one does not store the quote on the controller.
     */
    override fun requestWalletOffers(callback: (offers: List<WalletModels.WalletItem>?, quote: Quote?) -> Unit) {
        viewModel.getOffersForQuote(args.getLong("QUOTE_ID")).observe(this, QuoteOffersCallback(callback))
    }

    override fun updatePaymentView(view: View, currencyCode: String, lowestOfferAmount: Float?, initialEscrowHoldAmount: Float) {
        val detailsView = view.findViewById<DetailsView>(R.id.details)
        // Clears rows from any earlier call before the list is rebuilt.
        detailsView.feesContainer.removeAllViews()

        val paymentLabel = view.resources.getString(R.string.payment)
        val walletLabel = view.resources.getString(R.string.wallet_value)
        val discountLabel = view.resources.getString(R.string.discount)

        val discountAmount: Float?
        val walletAmount: DetailsView.DetailItem

        // With an offer, the wallet row shows the offer amount and the discount is the gap to the
        // hold; for a hold of 25 and an offer of 20, the rows read wallet 20, discount 5, total
        // 25.
        if (null != lowestOfferAmount) {
            discountAmount = initialEscrowHoldAmount - lowestOfferAmount

            walletAmount = DetailsView.DetailItem(
                DetailsView.DetailType.FEE,
                Pair(walletLabel, DetailsView.DetailValue(lowestOfferAmount, currencyCode))
            )
        } else {
            discountAmount = null
            walletAmount =
                DetailsView.DetailItem(
                    DetailsView.DetailType.FEE,
                    Pair(walletLabel, DetailsView.DetailValue(initialEscrowHoldAmount, currencyCode))
                )
        }

        // listOfNotNull drops the discount row when there is no offer, leaving title, wallet and
        // total.
        val items = listOfNotNull(
            DetailsView.DetailItem(
                DetailsView.DetailType.TITLE,
                paymentLabel
            ),
            walletAmount,
            discountAmount?.let {
                DetailsView.DetailItem(
                    DetailsView.DetailType.FEE,
                    Pair(discountLabel, DetailsView.DetailValue(it, currencyCode))
                )
            },
            DetailsView.DetailItem(
                DetailsView.DetailType.TOTAL,
                DetailsView.DetailValue(initialEscrowHoldAmount, currencyCode)
            )
        )

        detailsView.setDetailItems(items)
    }

    override fun onWalletItemsLoaded(view: View, walletItems: List<WalletModels.WalletItem>) {
    }

    private class QuoteOffersCallback constructor(private val callback: (offers: List<WalletModels.WalletItem>?, quote: Quote?) -> Unit) :
        (Quote?) -> Unit {

        /**
         * A null quote or null mapping still calls back, with null items and the quote unchanged.
         */
        override fun invoke(quote: Quote?) {
            quote?.toWalletItems()?.let {
                callback(it, quote)
            } ?: run {
                callback(null, quote)
            }
        }

        private fun Quote?.toWalletItems(): List<WalletModels.WalletItem>? {
            // Works on a nullable receiver, returning null when the quote is absent.
            val offers = this?.offerOptions ?: return null

            // Options without an offer are skipped, a missing cost becomes 0, and the payment slot
            // stays null.
            return offers.mapNotNull {
                it.offer?.let { offer ->
                    WalletModels.WalletItem(
                        offer.id,
                        PaymentOption.PaymentOptionKeys.OFFER.name,
                        this.currency,
                        it.offerBalance,
                        it.offerCost ?: 0f,
                        it.offer?.name ?: "Default Offer Name",
                        null,
                        null
                    )
                }
            }
        }
    }

    companion object Factory {
        /**
         * Same argument layout as the funding screen's factory, so both controllers read identical
         * keys.
         */
        fun create(quoteId: Long?, fromCheckoutCardList: Boolean): SelectWalletController {
            val args = Bundle()
            quoteId?.let {
                args.putLong("QUOTE_ID", it)
            }
            args.putBoolean("FROM_CHECKOUT_CARD_LIST", fromCheckoutCardList)
            return SelectWalletController(args)
        }
    }
}
