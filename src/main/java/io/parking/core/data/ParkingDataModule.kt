/*
 * Each service interface is created as a Retrofit proxy, so it uses the base URL, converters, call
 * adapters and HTTP client of the Retrofit that it is given. Six services take the "authorized"
 * instance and one takes the "pci" instance.
 */
package io.parking.core.data

import dagger.Module
import dagger.Provides
import io.parking.core.data.payments.cards.CardService
import io.parking.core.data.payments.cards.PciCardService
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.session.SessionService
import io.parking.core.data.vehicle.VehicleService
import io.parking.core.data.wallet.WalletService
import io.parking.core.data.zone.ZoneService
import retrofit2.Retrofit
import javax.inject.Named

/**
 * The parking data services (zones, quotes, sessions, vehicles, cards, wallets), built from the
 * "authorized" Retrofit of [DataModule]; the card data goes through the "pci" one.
 */
@Module
object ParkingDataModule {
    /**
     * There is no scope annotation, so each injection calls create again and gets a new proxy.
     */
    @Provides
    fun zoneService(@Named("authorized") retrofit: Retrofit): ZoneService = retrofit.create(ZoneService::class.java)

    @Provides
    fun quoteService(@Named("authorized") retrofit: Retrofit): QuoteService = retrofit.create(QuoteService::class.java)

    @Provides
    fun sessionService(@Named("authorized") retrofit: Retrofit): SessionService = retrofit.create(SessionService::class.java)

    @Provides
    fun vehicleService(@Named("authorized") retrofit: Retrofit): VehicleService = retrofit.create(VehicleService::class.java)

    /**
     * Listing, saving and deleting cards uses the authorized client, because these bodies carry a
     * card token and not a card number.
     */
    @Provides
    fun cardService(@Named("authorized") retrofit: Retrofit): CardService = retrofit.create(CardService::class.java)

    /**
     * The qualifier names must match the names that the Retrofit bindings are declared with, or
     * Dagger reports a missing binding when it compiles.
     */
    @Provides
    fun pciCardService(@Named("pci") retrofit: Retrofit): PciCardService = retrofit.create(PciCardService::class.java)

    @Provides
    fun walletService(@Named("authorized") retrofit: Retrofit): WalletService = retrofit.create(WalletService::class.java)
}
