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

/**
 * The parking data services (zones, quotes, sessions, vehicles, cards, wallets), built from the
 * app's Retrofit.
 */
@Module
class ParkingDataModule {
    @Provides
    fun zoneService(retrofit: Retrofit): ZoneService = retrofit.create(ZoneService::class.java)

    @Provides
    fun quoteService(retrofit: Retrofit): QuoteService = retrofit.create(QuoteService::class.java)

    @Provides
    fun sessionService(retrofit: Retrofit): SessionService = retrofit.create(SessionService::class.java)

    @Provides
    fun vehicleService(retrofit: Retrofit): VehicleService = retrofit.create(VehicleService::class.java)

    @Provides
    fun cardService(retrofit: Retrofit): CardService = retrofit.create(CardService::class.java)

    @Provides
    fun pciCardService(retrofit: Retrofit): PciCardService = retrofit.create(PciCardService::class.java)

    @Provides
    fun walletService(retrofit: Retrofit): WalletService = retrofit.create(WalletService::class.java)
}
