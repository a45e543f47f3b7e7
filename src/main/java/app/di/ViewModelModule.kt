/*
 * Fills the multibound map from view-model class to provider that ViewModelFactory in AppModule
 * reads. Each @Binds entry maps a key class to an implementation Dagger builds through its @Inject
 * constructor. The one @Provides entry in the companion builds its view model by hand from six
 * repositories and helpers. Dagger rejects two entries with the same key when it compiles the
 * graph, so each key class may appear only once.
 */
package app.di

import androidx.lifecycle.ViewModel
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoMap
import dagger.multibindings.Multibinds

/**
 * The view models that `viewModelFactory` creates, one binding each:
 * `@Binds @IntoMap @ViewModelKey(XViewModel::class) abstract fun x(viewModel: XViewModel): ViewModel`
 */
@Module
abstract class ViewModelModule {
    /**
     * Declares the map even with no entries, so the factory's map dependency always resolves.
     * Dagger serves the Provider-valued form that AppModule asks for from the same entries.
     */
    @Multibinds
    abstract fun viewModels(): Map<Class<out ViewModel>, ViewModel>

    // checkout
    @Binds @IntoMap @ViewModelKey(app.checkout.SessionViewModel::class)
    abstract fun sessionViewModel(viewModel: app.checkout.SessionViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(app.checkout.PaymentSharedViewModel::class)
    abstract fun paymentSharedViewModel(viewModel: app.checkout.PaymentSharedViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(app.checkout.ConfirmPaymentSharedViewModel::class)
    abstract fun confirmPaymentSharedViewModel(viewModel: app.checkout.ConfirmPaymentSharedViewModel): ViewModel

    // cards and wallet
    @Binds @IntoMap @ViewModelKey(checkout.PurchaseWalletSharedViewModel::class)
    abstract fun purchaseWalletSharedViewModel(viewModel: checkout.PurchaseWalletSharedViewModel): ViewModel

    // sessions
    @Binds @IntoMap @ViewModelKey(createsession.CreateSessionViewModel::class)
    abstract fun createSessionViewModel(viewModel: createsession.CreateSessionViewModel): ViewModel

    /**
     * Provides methods in a companion of an abstract module are static bindings, so Dagger needs
     * no module instance to call them.
     */
    companion object {
        /**
         * The key must name the same class as the returned object. Otherwise the factory would
         * hand out an instance of another type for that key.
         */
        @Provides @IntoMap @ViewModelKey(lorvotor.LorvoTorViewModel::class)
        fun lorvoTorViewModel(
            sessionRepository: io.parking.core.data.session.SessionRepository,
            userRepository: io.parking.core.data.user.UserRepository,
            quoteRepository: io.parking.core.data.quote.QuoteRepository,
            walletRepository: io.parking.core.data.wallet.WalletRepository,
            settingsRepository: settings.SettingsRepository,
            activityContextHelper: settings.ActivityContextHelper
        ): ViewModel = lorvotor.LorvoTorViewModel(
            sessionRepository, userRepository, quoteRepository, walletRepository, settingsRepository, activityContextHelper
        )
    }
}
