/*
 * Flattens four inputs into one ordered list of Items: wallets, cards, an optional PayPal id and a
 * Google Pay flag. Each update setter stores its input and calls rebuild, which regenerates the
 * whole list and redraws. The setters can therefore be called in any order. Binding chooses the
 * texts by the runtime type of the item's value and marks selection by comparing against the
 * method given at construction. Taps go to a subject that is read through itemClicks().
 */
package app.payments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import checkoutmethod.PaypalMethod
import checkoutmethod.GooglePayMethod
import checkoutmethod.CardMethod
import com.passportparking.mobile.parkomaha.R
import format.CurrencyFormatter
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.Wallet
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import payment.PaymentItem

/**
 * The account's payment methods as a list: wallets, cards, the linked PayPal account and Google Pay.
 * The row of [selectedMethod] is marked as chosen; a tap on a row is told through [itemClicks].
 */
class PaymentMethodAdapter(private val context: Context, private val selectedMethod: PaymentItem?) :
    RecyclerView.Adapter<PaymentMethodAdapter.Holder>() {

    /** One row: [value] is the Card, the Wallet, the PayPal id (Long) or Unit for Google Pay. */
    class Item(val type: Type, val value: Any) {
        /**
         * Type tells the PayPal and Google Pay rows apart, which the value alone cannot do in
         * binding, since both fall into the same branch.
         */
        enum class Type { WALLET, CARD, PAYPAL, GOOGLEPAY }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.paymentMethodTitle)
        val subtitle: TextView = view.findViewById(R.id.paymentMethodSubtitle)
    }

    /**
     * These are readable from outside but set only through the update functions, so the row list
     * is always rebuilt when they change.
     */
    var cards: List<Card> = emptyList()
        private set
    var wallets: List<Wallet> = emptyList()
        private set
    var paypalId: Long? = null
        private set
    private var googlePayEnabled = false
    /**
     * Derived from the fields above. Only rebuild writes it.
     */
    private var items: List<Item> = emptyList()
    private val clicks = PublishSubject.create<Item>()

    fun itemClicks(): Observable<Item> = clicks

    fun updateCards(cards: List<Card>) {
        this.cards = cards
        rebuild()
    }

    fun updateWallets(wallets: List<Wallet>) {
        this.wallets = wallets
        rebuild()
    }

    fun updatePaypalId(paypalId: Long?) {
        this.paypalId = paypalId
        rebuild()
    }

    fun updateGooglePayEnabled(enabled: Boolean) {
        googlePayEnabled = enabled
        rebuild()
    }

    private fun rebuild() {
        // The order is wallets, cards, PayPal, then Google Pay. For example, 1 wallet, 2 cards,
        // PayPal id 7 and Google Pay on give 5 rows, with PayPal at position 3 and Google Pay at
        // position 4.
        items = wallets.map { Item(Item.Type.WALLET, it) } +
            cards.map { Item(Item.Type.CARD, it) } +
            listOfNotNull(paypalId?.let { Item(Item.Type.PAYPAL, it) }) +
            (if (googlePayEnabled) listOf(Item(Item.Type.GOOGLEPAY, Unit)) else emptyList())
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.view_payment_method_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // The else branch covers the PayPal row, whose value is a Long, and the Google Pay row,
        // whose value is Unit.
        when (val value = item.value) {
            is Wallet -> {
                holder.title.text = value.offer.name
                holder.subtitle.text = CurrencyFormatter.formatCurrency(value.balance, value.offer.currency, context)
            }
            is Card -> {
                holder.title.text = CardUtils.title(value, context)
                holder.subtitle.text = CardUtils.expirationText(value)
            }
            else -> {
                holder.title.text = context.getString(if (item.type == Item.Type.PAYPAL) R.string.paypal else R.string.google_pay)
                // Cleared explicitly so that a recycled holder does not keep a wallet balance or a
                // card expiry.
                holder.subtitle.text = null
            }
        }
        // Selection is recomputed on every bind, because holders are recycled across positions.
        holder.itemView.isSelected = isSelected(item)
        holder.itemView.setOnClickListener { clicks.onNext(item) }
    }

    /**
     * Cards are matched by id, so a reloaded card list still marks the chosen card. PayPal and
     * Google Pay have at most one row each, so matching by type is enough. Wallet rows, and any
     * other kind of selected method, are never marked.
     */
    private fun isSelected(item: Item): Boolean = when (val method = selectedMethod) {
        is CardMethod -> (item.value as? Card)?.id == method.card.id
        is PaypalMethod -> item.type == Item.Type.PAYPAL
        is GooglePayMethod -> item.type == Item.Type.GOOGLEPAY
        else -> false
    }
}
