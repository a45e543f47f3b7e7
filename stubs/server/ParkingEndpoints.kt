// Stand-in for the parking service's zone, quote, session, vehicle, card and wallet endpoints: zones with
// rates seeded around the point where the map opens, quotes priced from the zone's rate, sessions paid
// with cards or wallets, all kept in memory.
package stubs.server

import com.google.gson.JsonObject
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardService
import io.parking.core.data.payments.cards.PciCardService
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.quote.Quote
import io.parking.core.data.rate.Rate
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionService
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleService
import io.parking.core.data.wallet.ChargeOptions
import io.parking.core.data.wallet.Offer
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletService
import io.parking.core.data.zone.OccupancyLevel
import io.parking.core.data.zone.Zone
import okhttp3.mockwebserver.MockResponse
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.YearMonth
import org.threeten.bp.ZoneId
import org.threeten.bp.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Keeps zones, quotes, sessions, vehicles, cards and wallets in memory, keyed by user id, and
 * bills nobody: a payment only checks the quote's options, the card's type and expiry or the
 * wallet's balance, then records a transaction. No card, wallet funding source or third party is
 * ever charged here, unlike a real payment service.
 */
class ParkingEndpoints(private val server: ParkingServer) : Endpoints {

    /** A zone with what the server prices it by: its hourly price, longest stay and payment methods. */
    class ZoneConfig(
        var zone: Zone,
        val pricePerHour: Float,
        val maxMinutes: Long,
        val paymentMethods: List<String>,
        val walletOnly: Boolean = false,
        val validationCodes: Map<String, Long> = emptyMap(),
        val timezone: String = "America/New_York"
    )

    private class StoredQuote(val userId: String, val quote: Quote)
    private class StoredSession(val userId: String, var session: Session) {
        var sms = SessionService.SmsSettings(null, receiptsEnabled = true, remindersEnabled = true)
    }
    private class CardData(val userId: String, val type: String, val tail: String, val expMonth: Int, val expYear: Int)
    private class Failure(val code: Int, message: String) : Exception(message)

    private val ids = AtomicLong(1000)
    private val brands = listOf("visa", "mastercard", "amex", "discover")
    private val allMethods = brands + listOf("paypal", "googlepay")

    var offers = listOf(
        Offer(
            // the initial charge: 20 to the balance, priced 20; reloads of 10, 20 or 50 with a 0.35 fee
            1, "Parking Wallet", "USD", ChargeOptions(20f, 20f),
            listOf(ChargeOptions(10f, 0.35f), ChargeOptions(20f, 0.35f), ChargeOptions(50f, 0.35f)),
            ArrayList(allMethods), brands
        )
    )

    val zones = mutableListOf(
        zone(101, "1001", "Tryon St North", 35.2275, -80.8425, 12, 40, 2.00f, 240, allMethods, validation = mapOf("VALIDATE60" to 60L)),
        zone(102, "1002", "Trade St Wallet Lot", 35.2262, -80.8440, 30, 40, 1.50f, 180, allMethods, walletOnly = true),
        zone(103, "1003", "College St Garage", 35.2280, -80.8400, 0, 200, 3.00f, 600, allMethods, open = false),
        zone(104, "2000", "Bearden Park East", 35.2245, -80.8470, 18, 20, 1.00f, 120, brands, vehicleBased = false),
        zone(105, "2000", "Bearden Park West", 35.2243, -80.8490, 5, 20, 1.00f, 120, brands)
    )

    private val quotes = ConcurrentHashMap<Long, StoredQuote>()
    private val sessions = ConcurrentHashMap<Long, StoredSession>()
    private val savedSessions = ConcurrentHashMap<String, MutableList<SessionService.QPSavedSessionResponse>>()
    private val vehicles = ConcurrentHashMap<String, MutableList<Vehicle>>()
    private val cards = ConcurrentHashMap<String, MutableList<Card>>()
    private val cardTokens = ConcurrentHashMap<String, CardData>()
    private val wallets = ConcurrentHashMap<String, MutableList<Wallet>>()
    private val usedCodes = ConcurrentHashMap<String, String>()

    private fun zone(
        id: Long, number: String, name: String, lat: Double, lng: Double, occupied: Int, total: Int,
        pricePerHour: Float, maxMinutes: Long, methods: List<String>, walletOnly: Boolean = false,
        open: Boolean = true, vehicleBased: Boolean = true, validation: Map<String, Long> = emptyMap()
    ): ZoneConfig {
        val ratio = occupied.toFloat() / total
        val level = if (ratio < 0.5f) OccupancyLevel.LOW else if (ratio < 0.85f) OccupancyLevel.MEDIUM else OccupancyLevel.HIGH
        val zone = Zone(
            id, number, name, "<p>\$${"%.2f".format(pricePerHour)} an hour, up to ${maxMinutes / 60} hours.</p>", 0f, open,
            Zone.Settings(parkingEnabled = true, extensionsEnabled = true, smsEnabled = true, isCommercial = false, vehicleBased = vehicleBased),
            Zone.Occupancy(open, occupied, total, level),
            Zone.Location(lat, lng, "$name, Charlotte, NC"),
            if (open) emptyList() else listOf(Zone.Notification("This zone is closed today."))
        )
        return ZoneConfig(zone, pricePerHour, maxMinutes, if (walletOnly) emptyList() else methods, walletOnly, validation)
    }

    override fun handle(request: ServerRequest): MockResponse? {
        val path = request.path.split("/")
        if (path[0] !in setOf("zones", "quotes", "sessions", "vehicles", "cards", "pci", "wallets")) return null
        val user = request.userId ?: return server.error(401, "Unauthorized")
        return try {
            when (path[0]) {
                "zones" -> zones(request, path)
                "quotes" -> quotes(request, user, path)
                "sessions" -> sessions(request, user, path)
                "vehicles" -> vehicles(request, user, path)
                "cards", "pci" -> cards(request, user, path)
                else -> wallets(request, user, path)
            }
        } catch (e: Failure) {
            server.error(e.code, e.message!!)
        }
    }

    private fun <T> ServerRequest.bodyAs(type: Class<T>): T = server.gson.fromJson(body ?: JsonObject(), type)

    private fun fail(message: String, code: Int = 400): Nothing = throw Failure(code, message)

    private fun notFound(): Nothing = fail("Not found", 404)

    private fun money(value: Float) = round(value * 100) / 100

    // Zones and rates

    private fun zones(request: ServerRequest, path: List<String>): MockResponse? {
        if (request.method != "GET") return null
        if (path.size == 1) {
            request.query["number"]?.let { number ->
                val found = zones.filter { it.zone.number.equals(number.trim(), true) }.map { it.zone }
                return if (found.isEmpty()) notFound() else server.json(found)
            }
            val lat = request.query["lat"]?.toDoubleOrNull() ?: fail("Argument missing")
            val lng = request.query["lng"]?.toDoubleOrNull() ?: fail("Argument missing")
            val radius = request.query["radius"]?.toDoubleOrNull() ?: 5000.0
            val near = zones.map { it.zone.copy(distance = distance(lat, lng, it.zone.location.lat, it.zone.location.lng).toFloat()) }
                .filter { it.distance <= radius }.sortedBy { it.distance }
            return server.json(near)
        }
        val config = zoneConfig(path[1].toLongOrNull())
        return when (path.getOrNull(2)) {
            null -> server.json(config.zone)
            "rate" -> server.json(rate(config))
            else -> null
        }
    }

    private fun zoneConfig(id: Long?) = zones.firstOrNull { it.zone.id == id } ?: notFound()

    private fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return 6_371_000 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun parkingFee(config: ZoneConfig, minutes: Long) = money(config.pricePerHour * minutes / 60f)

    private val convenienceFee = 0.35f

    /** The zone's rate for parking from [start] (now, or a session's end for adding time), in the zone's time zone. */
    private fun rate(config: ZoneConfig, start: OffsetDateTime = OffsetDateTime.now()): Rate {
        val steps = (30L..config.maxMinutes step 30).toList()
        return Rate(
            config.zone.id, start.atZoneSameInstant(ZoneId.of(config.timezone)).toOffsetDateTime(), config.timezone, "USD", config.zone.isOpen, false,
            listOf(60L, 120L).filter { it <= config.maxMinutes }.map {
                Rate.Shortcut("${it / 60}h", "${it / 60} hour${if (it > 60) "s" else ""}", "Park for ${it / 60} hour${if (it > 60) "s" else ""}", it, parkingFee(config, it), "app")
            },
            Rate.Increments(steps.map { Rate.RateIncrement(it, Rate.Fees(parkingFee(config, it))) }),
            steps.map { Rate.FeeIncrement(it, Rate.TotalFees(money(parkingFee(config, it) + convenienceFee))) }
        )
    }

    // Quotes

    private fun quotes(request: ServerRequest, user: String, path: List<String>): MockResponse? = when {
        request.method == "POST" && path.size == 1 -> server.json(quote(user, request.bodyAs(QuoteService.QuoteRequest::class.java)))
        request.method == "GET" && path.size == 2 -> server.json(quotes[path[1].toLongOrNull()]?.takeIf { it.userId == user }?.quote ?: notFound())
        else -> null
    }

    private fun quote(user: String, body: QuoteService.QuoteRequest): Quote {
        if (body.zoneId == 0L || body.parkTimeMinutes == 0L) fail("Argument missing")
        val config = zoneConfig(body.zoneId)
        if (!config.zone.isOpen) fail("Zone closed")
        if (body.parkTimeMinutes < 0 || body.parkTimeMinutes > config.maxMinutes) fail("Bad request")
        if (body.vehicleId != null) {
            if (!config.zone.settings.vehicleBased) fail("Zone not vehicle based")
            if (vehicles[user].orEmpty().none { it.id == body.vehicleId }) fail("Invalid vehicle")
        } else if (body.spaceId == null) fail("Argument missing")
        val fee = parkingFee(config, body.parkTimeMinutes)
        val items = listOf(LineItem("Parking fee", fee), LineItem("Convenience fee", convenienceFee))
        val total = money(fee + convenienceFee)
        val options = mutableListOf<PaymentOption>()
        if (!config.walletOnly) {
            options += PaymentOption("standard", total, items, config.paymentMethods, null, null, null, null, null)
        }
        val userWallets = wallets[user].orEmpty()
        userWallets.forEach {
            options += PaymentOption("wallet", fee, listOf(LineItem("Parking fee", fee)), null, it.id, it.autoRecharge, null, null, null)
        }
        if (userWallets.isEmpty()) offers.forEach {
            options += PaymentOption("offer", fee, listOf(LineItem("Parking fee", fee)), null, null, null, it, it.initialCharge.value, money(it.initialCharge.fee + convenienceFee))
        }
        val start = body.startTime
        val quote = Quote(
            ids.incrementAndGet(), config.zone.id, body.vehicleId, body.spaceId, start, start.plusMinutes(body.parkTimeMinutes),
            OffsetDateTime.now().plusMinutes(10), "USD", true, null, options
        )
        quotes[quote.id] = StoredQuote(user, quote)
        return quote
    }

    // Sessions

    private fun sessions(request: ServerRequest, user: String, path: List<String>): MockResponse? {
        if (path.getOrNull(1) == "saved") return savedSessions(request, user, path)
        if (path.size == 1) return when (request.method) {
            "POST" -> server.json(startSession(user, request.bodyAs(SessionService.PaymentBody::class.java)))
            "GET" -> {
                val active = request.query["active"]?.toBoolean() ?: true
                server.json(sessions.values.filter { it.userId == user }.map { current(it) }.filter { it.isActive == active })
            }
            else -> null
        }
        val stored = sessions[path[1].toLongOrNull()]?.takeIf { it.userId == user } ?: fail("Session not found", 404)
        return when (request.method to path.getOrNull(2)) {
            "GET" to null -> server.json(current(stored))
            "GET" to "rate" -> server.json(rate(zoneConfig(stored.session.zone.id), current(stored).endTime))
            "POST" to "extensions" -> server.json(extend(user, stored, request.bodyAs(SessionService.PaymentBody::class.java)))
            "POST" to "stop" -> {
                val session = current(stored)
                if (!session.isActive) fail("Invalid session")
                val now = OffsetDateTime.now(session.endTime.offset)
                stored.session = session.copy(endTime = now, isActive = false)
                server.json(SessionService.StopResponse(session.id, now))
            }
            "POST" to "receipts" -> {
                // No e-mail is sent here: the receipt is only written to the log, and the answer
                // reports it sent whatever happens.
                server.log.info("Receipt for session ${stored.session.id} e-mailed to user $user")
                server.json(mapOf("sent" to true))
            }
            "GET" to "sms" -> server.json(stored.sms)
            "PUT" to "sms" -> request.bodyAs(SessionService.SmsSettings::class.java).let {
                if ((it.receiptsEnabled || it.remindersEnabled) && it.phone.isNullOrBlank()) fail("Phone number required")
                stored.sms = it
                server.json(it)
            }
            "POST" to "validations" -> server.json(validate(user, stored, request.bodyAs(QuoteService.ValidationBody::class.java).validationCode))
            else -> null
        }
    }

    /** An hour's session at space 101 of the first zone for [userId], as if bought; returns its id. */
    fun addSession(userId: String): Long {
        val now = OffsetDateTime.now()
        val id = ids.incrementAndGet()
        sessions[id] = StoredSession(userId, Session(id, zones[0].zone, Session.Space(101, "101"), null, now, now.plusHours(1), now.plusHours(1), true, null, null, "test", null))
        return id
    }

    /** A vehicle with [plate] for [userId], as if added in the app. */
    fun addVehicle(userId: String, plate: String): Vehicle =
        Vehicle(ids.incrementAndGet(), null, plate, Vehicle.Jurisdiction("North Carolina", "US")).also {
            vehicles.getOrPut(userId) { mutableListOf() } += it
        }

    /** A quote of [minutes] in the space "12" of the zone [zoneId] for [userId]; returns its id. */
    fun addQuote(userId: String, zoneId: Long, minutes: Long): Long =
        quote(userId, QuoteService.QuoteRequest(OffsetDateTime.now(), minutes, zoneId, null, 12, io.parking.core.data.quote.CalculationOption.Default)).id

    /** A saved card of [type] ending in 4242 for [userId]. */
    fun addCard(userId: String, type: String = "visa"): Card {
        val card = Card(ids.incrementAndGet(), type, "4242", 12, 30, null, null, null, "28202")
        cards.getOrPut(userId) { mutableListOf() } += card
        return card
    }

    /** A wallet of the offer for [userId], with 20 on it, reloaded by 20 from [card]. */
    fun addWallet(userId: String, card: Card): Wallet =
        Wallet(ids.incrementAndGet(), offers[0], 20f, true, 20f, card, null, null).also { wallets.getOrPut(userId) { mutableListOf() } += it }

    /** The wallets the server holds for [userId]. */
    fun walletsOf(userId: String): List<Wallet> = wallets[userId].orEmpty()

    /** The session as the server holds it. */
    fun session(sessionId: Long) = sessions[sessionId]?.session

    /** The SMS settings the server holds for a session. */
    fun smsSettings(sessionId: Long) = sessions[sessionId]?.sms

    /** The session as of now: over once its end time has passed. */
    private fun current(stored: StoredSession): Session {
        val session = stored.session
        if (session.isActive && session.endTime.isBefore(OffsetDateTime.now())) stored.session = session.copy(isActive = false)
        return stored.session
    }

    private fun paidQuote(user: String, quoteId: Long): Quote {
        val quote = quotes[quoteId]?.takeIf { it.userId == user }?.quote ?: notFound()
        if (quote.expiresAt.isBefore(OffsetDateTime.now())) fail("Quote Expired")
        return quote
    }

    private fun startSession(user: String, body: SessionService.PaymentBody): Session {
        val quote = paidQuote(user, body.quoteId)
        val config = zoneConfig(quote.zoneId)
        if (!config.zone.isOpen) fail("Zone closed")
        val payment = pay(user, quote, body)
        quotes.remove(quote.id)
        val session = Session(
            ids.incrementAndGet(), config.zone, quote.spaceId?.let { Session.Space(it, it.toString()) },
            vehicles[user].orEmpty().firstOrNull { it.id == quote.vehicleId },
            quote.startTime, quote.endTime, quote.endTime, true,
            payment.card, payment.wallet, payment.thirdParty, listOf(payment.transaction)
        )
        sessions[session.id] = StoredSession(user, session)
        return session
    }

    private fun extend(user: String, stored: StoredSession, body: SessionService.PaymentBody): Session {
        val session = current(stored)
        if (!session.isActive || !session.zone.settings.extensionsEnabled) fail("Invalid session")
        val quote = paidQuote(user, body.quoteId)
        if (quote.zoneId != session.zone.id) fail("Invalid session")
        val payment = pay(user, quote, body)
        quotes.remove(quote.id)
        val minutes = ChronoUnit.MINUTES.between(quote.startTime, quote.endTime)
        stored.session = session.copy(
            endTime = session.endTime.plusMinutes(minutes),
            transactions = session.transactions.orEmpty() + payment.transaction
        )
        return stored.session
    }

    /** A validation code adds free minutes to an active session; each code is used once. */
    private fun validate(user: String, stored: StoredSession, code: String): Session {
        val session = current(stored)
        if (!session.isActive) fail("Invalid session")
        val minutes = zoneConfig(session.zone.id).let { config ->
            if (config.validationCodes.isEmpty()) fail("Validation not enabled")
            config.validationCodes[code.trim().uppercase()] ?: fail("Invalid validation code")
        }
        usedCodes[code.trim().uppercase()]?.let { fail(if (it == user) "User validation code reuse" else "Validation code reuse") }
        usedCodes[code.trim().uppercase()] = user
        stored.session = session.copy(endTime = session.endTime.plusMinutes(minutes))
        return stored.session
    }

    private fun savedSessions(request: ServerRequest, user: String, path: List<String>): MockResponse? {
        val saved = savedSessions.getOrPut(user) { mutableListOf() }
        return when (request.method) {
            "GET" -> server.json(saved)
            "POST" -> {
                val body = request.bodyAs(SessionService.LorvoTorSessionBody::class.java)
                val config = zoneConfig(body.zoneId)
                val entry = SessionService.QPSavedSessionResponse(
                    UUID.randomUUID().toString(), config.zone, body.spaceId?.let { Session.Space(it, it.toString()) },
                    vehicles[user].orEmpty().firstOrNull { it.id == body.vehicleId }, body.parkTimeMinutes
                )
                saved += entry
                server.json(entry)
            }
            "DELETE" -> if (saved.removeIf { it.lorvoTorId == path.getOrNull(2) }) server.empty() else notFound()
            else -> null
        }
    }

    // Payments

    private class Payment(val card: Card?, val wallet: Wallet?, val thirdParty: String?, val transaction: Session.Transaction)

    /** Charges a quote to the card, wallet or third party of the body, as the quote's options allow. */
    private fun pay(user: String, quote: Quote, body: SessionService.PaymentBody): Payment {
        val options = quote.paymentOptions.orEmpty()
        val standard = options.firstOrNull { it.key == "standard" }
        fun transaction(amount: Float) = Session.Transaction(ids.incrementAndGet(), quote.id, amount, quote.currency)
        if (body.walletId != null) {
            val wallet = walletOf(user, body.walletId)
            // a wallet bought from one of the quote's offers pays it as that offer's option does
            val option = options.firstOrNull { it.key == "wallet" && it.walletId == body.walletId || it.key == "offer" && it.offer?.id == wallet.offer.id }
                ?: fail("Invalid wallet")
            val amount = option.total ?: 0f
            var balance = wallet.balance
            // An auto-recharge only raises the stored balance in steps of the reload amount,
            // without charging the wallet's card or third party. For example, balance 5, amount 12
            // and reload 20 give 25, and 13 is left after paying.
            if (balance < amount && wallet.autoRecharge && (wallet.card != null || wallet.thirdParty != null)) {
                val reload = wallet.rechargeAmount ?: wallet.offer.initialCharge.value
                while (balance < amount) balance += reload
            }
            if (balance < amount) fail("Insufficient wallet balance")
            val paid = wallet.copy(balance = money(balance - amount))
            replaceWallet(user, paid)
            return Payment(null, paid, null, transaction(amount))
        }
        val total = standard?.total ?: fail("Invalid payment method")
        if (total == 0f) return Payment(null, null, null, transaction(0f))
        return when {
            body.cardId != null -> {
                val card = usableCard(user, body.cardId, standard.paymentMethods.orEmpty())
                Payment(card, null, null, transaction(total))
            }
            body.thirdParty != null -> {
                if (body.thirdParty !in standard.paymentMethods.orEmpty()) fail("Invalid payment method")
                if (body.thirdParty == "googlepay" && body.token.isNullOrEmpty()) fail("Payment failed")
                Payment(null, null, body.thirdParty, transaction(total))
            }
            else -> fail("Payment required")
        }
    }

    private fun usableCard(user: String, cardId: Long, accepted: List<String>): Card {
        val card = cards[user].orEmpty().firstOrNull { it.id == cardId } ?: notFound()
        if (expired(card.expMonth, card.expYear)) fail("Invalid card expiration date")
        if (card.type !in accepted) fail("Invalid card type")
        return card
    }

    private fun expired(month: Int, year: Int) = month !in 1..12 || YearMonth.of(2000 + year % 100, month).isBefore(YearMonth.now())

    // Vehicles

    private fun vehicles(request: ServerRequest, user: String, path: List<String>): MockResponse? {
        val list = vehicles.getOrPut(user) { mutableListOf() }
        val id = path.getOrNull(1)?.toLongOrNull()
        val existing = id?.let { list.firstOrNull { it.id == id } ?: notFound() }
        fun body(): VehicleService.VehicleBody = request.bodyAs(VehicleService.VehicleBody::class.java).also {
            if (it.licensePlateNumber.isNullOrBlank()) fail("Argument missing")
        }
        return when (request.method) {
            "GET" -> if (existing == null) server.json(list) else server.json(existing)
            "POST" -> body().let { vehicleBody ->
                val vehicle = Vehicle(ids.incrementAndGet(), vehicleBody.nickname, vehicleBody.licensePlateNumber.uppercase(), vehicleBody.jurisdiction)
                list += vehicle
                server.json(vehicle)
            }
            "PUT" -> body().let { vehicleBody ->
                val vehicle = existing!!.copy(nickname = vehicleBody.nickname, licensePlateNumber = vehicleBody.licensePlateNumber.uppercase(), jurisdiction = vehicleBody.jurisdiction)
                list[list.indexOf(existing)] = vehicle
                server.json(vehicle)
            }
            "DELETE" -> {
                list.remove(existing!!)
                server.json(existing)
            }
            else -> null
        }
    }

    // Cards

    private fun cards(request: ServerRequest, user: String, path: List<String>): MockResponse? {
        if (path[0] == "pci") {
            if (request.method != "POST" || path.getOrNull(1) != "cards") return null
            return server.json(tokenize(user, request.bodyAs(PciCardService.CardDataBody::class.java)))
        }
        val list = cards.getOrPut(user) { mutableListOf() }
        val id = path.getOrNull(1)?.toLongOrNull()
        val existing = id?.let { list.firstOrNull { it.id == id } ?: notFound() }
        return when (request.method) {
            "GET" -> if (existing == null) server.json(list) else server.json(existing)
            "POST" -> {
                val body = request.bodyAs(CardService.AddCardBody::class.java)
                val data = cardTokens.remove(body.token)?.takeIf { it.userId == user } ?: fail("Bad request")
                val card = Card(
                    ids.incrementAndGet(), data.type, data.tail, data.expMonth, data.expYear, body.firstName, body.lastName,
                    listOfNotNull(body.firstName, body.lastName).joinToString(" ").ifBlank { null }, body.postalCode
                )
                list += card
                server.json(card)
            }
            "PUT" -> {
                val body = request.bodyAs(CardService.UpdateCardBody::class.java)
                val month = body.expMonth ?: existing!!.expMonth
                val year = body.expYear ?: existing!!.expYear
                if (expired(month, year)) fail("Invalid card expiration date")
                val first = body.firstName ?: existing!!.firstName
                val last = body.lastName ?: existing!!.lastName
                val card = existing!!.copy(
                    expMonth = month, expYear = year, firstName = first, lastName = last,
                    name = listOfNotNull(first, last).joinToString(" ").ifBlank { null }
                )
                list[list.indexOf(existing)] = card
                server.json(card)
            }
            "DELETE" -> {
                list.remove(existing!!)
                server.json(existing)
            }
            else -> null
        }
    }

    /** Checks the card data and hands back a one-time token for it; an expired card is refused. */
    private fun tokenize(user: String, body: PciCardService.CardDataBody): PciCardService.CardToken {
        // Only the length, the Luhn check digit, the expiry and the leading digits are checked
        // here; no card network is asked. The token keeps just the type, the last four digits and
        // the expiry.
        val number = body.cardNumber.filter { it.isDigit() }
        if (number.length !in 13..19 || !luhn(number)) fail("Invalid card number")
        if (expired(body.expMonth, body.expYear)) fail("Invalid card expiration date")
        val type = when {
            number.startsWith("4") -> "visa"
            number.take(2).toInt() in 51..55 || number.take(2).toInt() in 22..27 -> "mastercard"
            number.startsWith("34") || number.startsWith("37") -> "amex"
            number.startsWith("6") -> "discover"
            else -> fail("Invalid card type")
        }
        val token = UUID.randomUUID().toString()
        cardTokens[token] = CardData(user, type, number.takeLast(4), body.expMonth, body.expYear)
        return PciCardService.CardToken(token)
    }

    private fun luhn(number: String) = number.reversed().mapIndexed { i, c ->
        val d = c - '0'
        if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
    }.sum() % 10 == 0

    // Wallets

    private fun wallets(request: ServerRequest, user: String, path: List<String>): MockResponse? {
        val list = wallets.getOrPut(user) { mutableListOf() }
        return when {
            request.method == "GET" && path.getOrNull(1) == "offers" -> server.json(offers)
            request.method == "GET" && path.size == 1 -> server.json(list)
            request.method == "POST" && path.size == 1 -> {
                val body = request.bodyAs(WalletService.FundBody::class.java)
                val offer = offers.firstOrNull { it.id == body.offerId } ?: notFound()
                if (list.any { it.offer.id == offer.id }) fail("Existing wallet")
                val amount = body.amount ?: offer.initialCharge.value
                val source = fundingSource(user, offer, body)
                val wallet = Wallet(
                    ids.incrementAndGet(), offer, amount, body.autoRecharge, body.rechargeAmount ?: offer.initialCharge.value,
                    source.first, null, source.second
                )
                list += wallet
                server.json(wallet)
            }
            request.method == "PUT" && path.size == 2 -> {
                val wallet = walletOf(user, path[1].toLongOrNull())
                val body = request.bodyAs(WalletService.FundBody::class.java)
                val source = fundingSource(user, wallet.offer, body)
                val updated = wallet.copy(
                    autoRecharge = body.autoRecharge, rechargeAmount = body.rechargeAmount ?: wallet.rechargeAmount,
                    card = source.first, thirdParty = source.second
                )
                replaceWallet(user, updated)
                server.json(updated)
            }
            request.method == "POST" && path.getOrNull(2) == "charges" -> {
                val wallet = walletOf(user, path[1].toLongOrNull())
                val body = request.bodyAs(WalletService.FundBody::class.java)
                val source = if (body.cardId == null && body.thirdParty == null) wallet.card to wallet.thirdParty
                else fundingSource(user, wallet.offer, body)
                if (source.first == null && source.second == null) fail("Payment required")
                val amount = body.amount ?: wallet.rechargeAmount ?: wallet.offer.initialCharge.value
                // The balance grows by the amount, but the card or third party named as the source
                // is not charged.
                val funded = wallet.copy(balance = money(wallet.balance + amount), autoRecharge = body.autoRecharge, card = source.first, thirdParty = source.second)
                replaceWallet(user, funded)
                server.json(funded)
            }
            else -> null
        }
    }

    /** The card or third party that funds a wallet of [offer]. */
    private fun fundingSource(user: String, offer: Offer, body: WalletService.FundBody): Pair<Card?, String?> = when {
        body.cardId != null -> usableCard(user, body.cardId, offer.acceptedCards) to null
        body.thirdParty != null && body.thirdParty in offer.paymentMethods -> null to body.thirdParty
        else -> fail("Payment required")
    }

    private fun walletOf(user: String, id: Long?) = wallets[user].orEmpty().firstOrNull { it.id == id } ?: notFound()

    private fun replaceWallet(user: String, wallet: Wallet) {
        val list = wallets.getOrPut(user) { mutableListOf() }
        list.replaceAll { if (it.id == wallet.id) wallet else it }
    }
}
