/*
 * Checks the Quote extension members that derive payment methods, card types, wallets and offer
 * data from a quote's PaymentOption list, plus the expiry rule for cards. Each test builds a Quote
 * with the quote helper, varying only its options and validation codes, and compares the derived
 * values with literal expectations.
 */
package io.parking.core.data.quote

import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.wallet.ChargeOptions
import io.parking.core.data.wallet.Offer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.YearMonth

class QuoteExtensionsTest {
    private val offer = Offer(
        1, "Wallet", "USD", ChargeOptions(20f, 0.35f), listOf(ChargeOptions(20f, 0.35f)),
        arrayListOf("visa", "paypal"), listOf("visa")
    )
    /**
     * Accepts visa, mastercard and paypal with a non-zero total. In cardsAndWallet, acceptedCards
     * keeps only visa and mastercard, and acceptedPaymentMethods gets "wallet" appended from the
     * wallet option.
     */
    private val standard = PaymentOption("standard", 2.35f, null, listOf("visa", "mastercard", "paypal"), null, null, null, null, null)
    /**
     * The 7 and false carried here come back as validWallets [7L] and walletFlags [false].
     */
    private val wallet = PaymentOption("wallet", 2f, null, null, 7, false, null, null, null)
    /**
     * Carries the offer. When it is the only option, the quote counts as wallet-only and the
     * offer's card types and payment types are used.
     */
    private val offerOption = PaymentOption("offer", 2f, null, null, null, null, offer, 20f, 20.35f)

    private fun quote(options: List<PaymentOption>?, codes: List<String>? = null): Quote {
        val now = OffsetDateTime.now()
        // Only codes and options change between tests. The times are all relative to the moment
        // the quote is built.
        return Quote(1, 101, null, null, now, now.plusHours(1), now.plusMinutes(10), "USD", true, codes, options)
    }

    @Test
    fun cardsAndWallet() {
        val q = quote(listOf(standard, wallet))
        assertFalse(q.isWalletOnly())
        assertEquals(listOf("visa", "mastercard", "paypal", "wallet"), q.acceptedPaymentMethods)
        assertEquals(listOf("visa", "mastercard"), q.acceptedCards)
        assertEquals(listOf(7L), q.validWallets)
        assertEquals(listOf(false), q.walletFlags)
        assertTrue(q.offerOptions.isEmpty())
        // A total of 2.35 is not zero, so this quote is not fully validated.
        // noOptionsAndValidation shows that a zero total with a code is.
        assertFalse(q.isFullyValidated())
    }

    @Test
    fun walletOnly() {
        val q = quote(listOf(offerOption))
        assertTrue(q.isWalletOnly())
        assertEquals(listOf("offer"), q.acceptedPaymentMethods)
        assertTrue(q.acceptedCards.isEmpty())
        assertEquals(listOf("visa"), q.getOfferAcceptedCards())
        assertEquals(listOf("visa", "paypal"), q.allAcceptedOfferPaymentTypes)
        assertEquals(offer.paymentMethods, getAcceptedOfferPaymentMethods(q, 1)?.paymentMethods)
        // Only offer id 1 exists in this quote, so asking for id 2 gives null.
        assertNull(getAcceptedOfferPaymentMethods(q, 2))
    }

    @Test
    fun noOptionsAndValidation() {
        assertNull(quote(null).acceptedPaymentMethods)
        assertFalse(quote(null).isWalletOnly())
        // With a total of 0 and a validation code present, the quote is fully validated.
        assertTrue(quote(listOf(standard.copy(total = 0f)), listOf("VALIDATE60")).isFullyValidated())
    }

    @Test
    fun cardExpiresAfterItsMonth() {
        val now = YearMonth.now()
        val last = now.minusMonths(1)
        // The year is cut to two digits (2031 becomes 31). A card dated this month is still valid,
        // and one dated last month is expired.
        fun card(month: YearMonth) = Card(1, "visa", "4242", month.monthValue, month.year % 100, null, null, null, null)
        assertFalse(card(now).isExpired())
        assertTrue(card(last).isExpired())
    }
}
