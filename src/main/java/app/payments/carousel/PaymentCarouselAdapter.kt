/*
 * A ViewPager adapter that inflates one page per CarouselOffer, showing the offer's name and its
 * balance formatted in its currency. Assigning items replaces the list and notifies the pager.
 * Pressing a page's manage button emits a MANAGE_WALLET WalletCardEvent carrying that offer
 * through clicks(). Each page's view is itself the key object returned from instantiateItem.
 * isViewFromObject compares against that key, and destroyItem removes the same view.
 */
package app.payments.carousel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.passportparking.mobile.parkomaha.R
import format.CurrencyFormatter
import io.parking.core.data.payments.PaymentData
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Wallet cards in a carousel: each shows its offer and balance, with a "Manage wallet" button. */
class PaymentCarouselAdapter(private val context: Context) : PagerAdapter() {

    /** One card: the offer [offerId] named [name], with [balance] in [currency]. */
    class CarouselOffer(
        val offerId: Long,
        val description: String,
        val currency: String,
        val balance: Float,
        val discount: Float,
        val name: String,
        val imageUrl: String?,
        val paymentData: PaymentData?,
        val owned: Boolean
    )

    /**
     * type is private and is read through kind().
     */
    class WalletCardEvent(private val type: CardEventType, val offer: CarouselOffer) {
        enum class CardEventType { MANAGE_WALLET }

        fun kind() = type
    }

    private val events = PublishSubject.create<WalletCardEvent>()

    /**
     * Only assigning a new list goes through this setter. Changing the list in place would not
     * notify the pager.
     */
    var items: List<CarouselOffer> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun clicks(): Observable<WalletCardEvent> = events

    override fun getCount() = items.size

    /**
     * The key returned by instantiateItem is the page view itself, so an identity check is enough.
     */
    override fun isViewFromObject(view: View, item: Any) = view == item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val offer = items[position]
        val view = LayoutInflater.from(context).inflate(R.layout.view_carousel_wallet_card, container, false)
        view.findViewById<TextView>(R.id.walletName).text = offer.name
        view.findViewById<TextView>(R.id.walletBalance).text = CurrencyFormatter.formatCurrency(offer.balance, offer.currency, context)
        view.findViewById<View>(R.id.manageWalletButton).setOnClickListener {
            // The event carries the offer bound when the page was created.
            events.onNext(WalletCardEvent(WalletCardEvent.CardEventType.MANAGE_WALLET, offer))
        }
        // The pager expects the page to be added to the container here. destroyItem removes that
        // same view later.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
