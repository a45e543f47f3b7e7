/*
 * Pages WalletItems in a ViewPager, one inflated view per item, showing the name, the balance and
 * a cost caption formatted with the item's subtitle as currency. setItems and setCaptionEnabled
 * each notify the pager. Because getItemPosition returns POSITION_NONE, every notify makes the
 * pager destroy and rebuild all pages, so new items or a new caption setting reach pages already
 * on screen. Tapping a page emits CARD_TAP with its item through events().
 */
package app.payments.wallet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import app.payments.wallet.WalletModels.WalletItem
import com.passportparking.mobile.parkomaha.R
import format.CurrencyFormatter
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The wallet offers as pages: each shows the offer's name, the balance it gives and what it costs. */
class PaymentCarouselAdapter(private val context: Context) : PagerAdapter() {

    class WalletCardEvent(val type: Type, val item: WalletItem) {
        enum class Type { CARD_TAP }
    }

    private var items: List<WalletItem> = emptyList()
    /**
     * Read only while a page is being built, so a change takes effect through the rebuild that
     * setCaptionEnabled triggers.
     */
    private var captionEnabled = false
    private val events = PublishSubject.create<WalletCardEvent>()

    fun setItems(items: List<WalletItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    /** With captions on, each page also shows what the offer costs. */
    fun setCaptionEnabled(enabled: Boolean) {
        captionEnabled = enabled
        notifyDataSetChanged()
    }

    fun events(): Observable<WalletCardEvent> = events

    override fun getCount() = items.size

    override fun isViewFromObject(view: View, item: Any) = view == item

    /**
     * Returning POSITION_NONE for every page forces a full rebuild on each notify, rather than
     * keeping pages built from the old list or caption setting.
     */
    override fun getItemPosition(item: Any) = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = items[position]
        val view = LayoutInflater.from(context).inflate(R.layout.view_wallet_offer_card, container, false)
        view.findViewById<TextView>(R.id.walletOfferName).text = item.title
        view.findViewById<TextView>(R.id.walletOfferBalance).text =
            CurrencyFormatter.format(item.balance, item.subtitle, context)
        view.findViewById<TextView>(R.id.walletOfferCaption).apply {
            visibility = if (captionEnabled) View.VISIBLE else View.GONE
            // The caption text is filled in even while the caption is hidden, so turning captions
            // on needs nothing more than the rebuild.
            text = context.getString(R.string.wallet_offer_cost, CurrencyFormatter.format(item.fee, item.subtitle, context))
        }
        // The whole page is the tap target. The event carries the item bound when the page was
        // built.
        view.setOnClickListener { events.onNext(WalletCardEvent(WalletCardEvent.Type.CARD_TAP, item)) }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
