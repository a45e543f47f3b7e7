/*
 * Unit tests of PaymentMethodAdapter's filtering and of getPaymentAction. rows() gives the adapter
 * the quote's accepted options, valid wallet ids, wallet flags and PayPal switch, then a fixed set
 * of two cards and three wallets. It binds and clicks every position with one holder and collects
 * the emitted items in adapter order as (type to id) to whether the row has a warning.
 */
package app.checkout

import app.checkout.PaymentListController.PaymentAction
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.ChargeOptions
import io.parking.core.data.wallet.Offer
import io.parking.core.data.wallet.Wallet
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Which of the user's payment methods the checkout's list offers for a quote, and what "add" does. */
@RunWith(RobolectricTestRunner::class)
class PaymentMethodRulesTest {
    /**
     * All three wallets share this offer. The cards are a visa, id 1, and an amex, id 2, and the
     * wallets are 10, 11 and 12 with balances 5, 0 and 9.
     */
    private val offer = Offer(1, "City wallet", "USD", ChargeOptions(20f, 0f), emptyList(), arrayListOf("visa"), listOf("visa"))
    private fun wallet(id: Long, balance: Float) = Wallet(id, offer, balance, false, null, null, null, null)
    private fun card(id: Long, type: String) = Card(id, type, "4242", 12, 40, null, null, null, null)

    /**
     * A single view holder is reused for every position. Each bind followed by a click emits that
     * position's item, so the result follows the adapter's order.
     */
    private fun rows(options: List<String>?, validWallets: List<Long>?, flags: List<Boolean>?, paypal: Boolean) =
        PaymentMethodAdapter(RuntimeEnvironment.getApplication(), null).run {
            val rows = mutableListOf<PaymentMethodAdapter.MethodItem>()
            setPaymentOptions(options)
            setUserWallets(validWallets)
            setWalletFlags(flags)
            setPaypalEnabled(paypal)
            setCards(listOf(card(1, "visa"), card(2, "amex")))
            setWallets(listOf(wallet(10, 5f), wallet(11, 0f), wallet(12, 9f)))
            itemClicks().subscribe { rows += it }
            val holder = onCreateViewHolder(android.widget.FrameLayout(RuntimeEnvironment.getApplication()), 0)
            (0 until itemCount).forEach { onBindViewHolder(holder, it); holder.itemView.performClick() }
            // Data that is neither a Card nor a Wallet gives a null id.
            rows.map { it.type to ((it.data as? Card)?.id ?: (it.data as? Wallet)?.id) to (it.warning != null) }
        }

    /**
     * With null options, valid wallets and flags, nothing is filtered: six rows, one more than the
     * five cards and wallets, with PayPal on.
     */
    @Test
    fun theListKeepsTheQuotesBrandsAndMarksWalletsThatCannotPay() {
        // Only the visa card, id 1, matches the quote's brands, so the amex card is dropped.
        // Wallets that can't pay are still listed, only with a warning.
        val wallet = PaymentMethodAdapter.MethodItem.Type.WALLET
        val card = PaymentMethodAdapter.MethodItem.Type.CARD
        // wallet 12 is not accepted here; wallet 11 is empty and may not be reloaded here; PayPal isn't accepted
        assertEquals(
            listOf(wallet to 10L to false, wallet to 11L to true, wallet to 12L to true, card to 1L to false),
            rows(listOf("visa", "wallet"), listOf(10L, 11L), listOf(true, false), paypal = true)
        )
        // with no options from the quote all is offered
        assertEquals(6, rows(null, null, null, paypal = true).size)
    }

    @Test
    fun addingAPaymentMethodFollowsWhatTheQuoteAccepts() {
        // With walletEnabled, adding means adding a card when cards are enabled, and an error when
        // they are not.
        assertEquals(PaymentAction.ADD_CARD, getPaymentAction(walletEnabled = true, walletOrOfferEnabled = true, cardsEnabled = true))
        assertEquals(PaymentAction.SHOW_ERROR, getPaymentAction(walletEnabled = true, walletOrOfferEnabled = true, cardsEnabled = false))
        // With wallet off but wallet-or-offer on, cards enabled shows a choice of options and
        // cards disabled goes straight to adding a wallet. With both off, cards enabled adds a
        // card.
        assertEquals(PaymentAction.SHOW_OPTIONS, getPaymentAction(walletEnabled = false, walletOrOfferEnabled = true, cardsEnabled = true))
        assertEquals(PaymentAction.ADD_WALLET, getPaymentAction(walletEnabled = false, walletOrOfferEnabled = true, cardsEnabled = false))
        assertEquals(PaymentAction.ADD_CARD, getPaymentAction(walletEnabled = false, walletOrOfferEnabled = false, cardsEnabled = true))
    }
}
