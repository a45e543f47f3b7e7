package app.checkout

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.payments.CardUtils
import app.payments.PaymentMethodAdapter.Holder
import checkoutmethod.PaypalMethod
import checkoutmethod.CardMethod
import checkoutmethod.WalletSelectorItem
import com.passportparking.mobile.parkomaha.R
import format.CurrencyFormatter
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import payment.PaymentItem

/**
 * The ways the checkout's quote can be paid: the user's wallets, the cards of the brands that the
 * quote accepts, and the linked PayPal account. A wallet that cannot pay here carries a warning.
 * The row of [selected] is marked; a tap on a row is told through [itemClicks].
 */
class PaymentMethodAdapter(private val context: Context, private val selected: PaymentItem?) :
    RecyclerView.Adapter<Holder>() {

    /** One row: [data] is the Card, the Wallet, or Unit for PayPal and Google Pay. */
    class MethodItem(val type: Type, val data: Any, val warning: String? = null) {
        enum class Type { CARD, WALLET, PAYPAL, GOOGLEPAY }
    }

    private var cards: List<Card> = emptyList()
    private var wallets: List<Wallet> = emptyList()
    private var walletFlags: List<Boolean>? = null
    private var paymentOptions: List<String>? = null
    private var userWallets: List<Long>? = null
    private var zone: Zone? = null
    private var paypalEnabled = false
    private var items: List<MethodItem> = emptyList()
    private val clicks = PublishSubject.create<MethodItem>()

    fun itemClicks(): Observable<MethodItem> = clicks

    /** For each of the wallets that the quote accepts, whether it may be reloaded in this zone. */
    fun setWalletFlags(flags: List<Boolean>?) = update { walletFlags = flags }

    /** The payment methods that the quote accepts, in lower case; null accepts all. */
    fun setPaymentOptions(options: List<String>?) = update { paymentOptions = options }

    /** The wallets that the quote accepts. */
    fun setUserWallets(walletIds: List<Long>?) = update { userWallets = walletIds }

    fun setZone(zone: Zone) = update { this.zone = zone }

    fun setPaypalEnabled(enabled: Boolean) = update { paypalEnabled = enabled }

    fun setCards(cards: List<Card>) = update { this.cards = cards }

    fun setWallets(wallets: List<Wallet>) = update { this.wallets = wallets }

    private fun update(change: () -> Unit) {
        change()
        val options = paymentOptions
        fun accepted(name: String) = options == null || name in options
        val cardsAccepted = PaymentOption.PaymentOptionCreditCards.values().any { accepted(it.name.lowercase()) }
        items = wallets.map { MethodItem(MethodItem.Type.WALLET, it, walletWarning(it)) } +
            (if (cardsAccepted) cards.filter { accepted(it.type.lowercase()) }.map { MethodItem(MethodItem.Type.CARD, it) } else emptyList()) +
            (if (paypalEnabled && accepted("paypal")) listOf(MethodItem(MethodItem.Type.PAYPAL, Unit)) else emptyList())
        notifyDataSetChanged()
    }

    /** Why [wallet] cannot pay this quote: not accepted in the zone, or empty and not reloadable here. */
    private fun walletWarning(wallet: Wallet): String? {
        val accepted = userWallets ?: return null
        val index = accepted.indexOf(wallet.id)
        return when {
            index < 0 -> context.getString(R.string.wallet_not_accepted_in_zone, zone?.name ?: "")
            wallet.balance <= 0f && walletFlags?.getOrNull(index) == false -> context.getString(R.string.wallet_empty_not_reloadable)
            else -> null
        }
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.view_payment_method_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        when (val data = item.data) {
            is Wallet -> {
                holder.title.text = data.offer.name
                holder.subtitle.text = item.warning ?: CurrencyFormatter.formatCurrency(data.balance, data.offer.currency, context)
            }
            is Card -> {
                holder.title.text = CardUtils.title(data, context)
                holder.subtitle.text = if (data.isExpired()) context.getString(R.string.card_expired) else null
            }
            else -> {
                holder.title.text = context.getString(R.string.paypal)
                holder.subtitle.text = null
            }
        }
        holder.itemView.isSelected = when (selected) {
            is CardMethod -> (item.data as? Card)?.id == selected.card.id
            is WalletSelectorItem -> (item.data as? Wallet)?.id == selected.wallet().id
            is PaypalMethod -> item.type == MethodItem.Type.PAYPAL
            else -> false
        }
        holder.itemView.setOnClickListener { clicks.onNext(item) }
    }
}
