package app.payments

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.passportparking.mobile.parkomaha.R
import io.parking.core.data.payments.cards.Card
import org.threeten.bp.YearMonth

object CardUtils {
    /** A "MM/YY" expiry that is malformed, has no such month, or is over. */
    fun isInvalidDate(expiration: String): Boolean {
        val parts = expiration.split("/")
        val month = parts.getOrNull(0)?.toIntOrNull()
        val year = parts.getOrNull(1)?.toIntOrNull()
        if (parts.size != 2 || month == null || year == null || month !in 1..12) return true
        return YearMonth.of(2000 + year % 100, month).isBefore(YearMonth.now())
    }

    fun cardIcon(card: Card, context: Context): Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_card)

    /** The card's nickname, else its brand and last digits, e.g. "Visa ending in 4242". */
    fun title(card: Card, context: Context): String =
        card.name ?: context.getString(R.string.card_ending, card.type.replaceFirstChar { it.uppercase() }, card.tail)

    /** For example "04/27". */
    fun expirationText(card: Card): CharSequence = "%02d/%02d".format(card.expMonth, card.expYear % 100)
}
