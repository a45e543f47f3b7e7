/*
 * Declares the app's singleton-scoped Dagger graph, built from four modules, whose Factory takes
 * the Application instance that every module can then depend on. Each inject overload lets Dagger
 * fill the @Inject fields of one screen or controller class. Dagger generates member injection for
 * the parameter's declared type only. A subclass passed through a supertype's overload therefore
 * gets just the supertype's fields, and a new class needs its own overload. The order of the
 * declarations inside the interface has no effect.
 */
package app.di

import android.app.Application
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

/**
 * The app's one component, created by the Application. Data modules are added to `modules`; each
 * class that calls `Injector.inject(this)` (or is injected by its base class) gets an `inject`
 * method here.
 */
@Singleton
@Component(
    modules = [
        AppModule::class,
        ViewModelModule::class,
        io.parking.core.data.DataModule::class,
        io.parking.core.data.ParkingDataModule::class,
    ]
)
interface AppComponent {
    fun inject(fragment: lc.ActiveSessionFragment)
    fun inject(target: addtime.AddTimeController)

    // main screen and find parking
    fun inject(target: io.parking.core.ui.scenes.pager.PagerActivity)
    fun inject(target: app.nearby.FindParkingFragment)
    fun inject(target: app.nearby.NearbyZonesSheetFragment)
    fun inject(target: app.nearby.NearbyZonesFragment)
    fun inject(target: app.nearby.ZoneDetailFragment)
    /**
     * This class is a different one from the ZoneDetailFragment above, though it has the same
     * simple name. Kotlin picks the overload from the argument's static type.
     */
    fun inject(target: zone.ZoneDetailFragment)

    // checkout
    fun inject(target: app.checkout.ConfirmWalletPaymentScene)

    // sign-in
    fun inject(target: io.parking.core.ui.scenes.splash.SplashFragment)
    fun inject(target: documents.DocumentAcceptController)
    fun inject(target: zb.EmailGetStartedController)
    fun inject(target: login.entercode.EnterCodeFragment)
    fun inject(target: pinentry.PinEntryController)

    /**
     * Dagger generates the implementation of this factory. The component can only be built through
     * it, so an Application is always bound before any module asks for one.
     */
    @Component.Factory
    interface Factory {
        // The @BindsInstance parameter makes this exact Application object a binding in the graph;
        // AppModule binds it as Context.
        fun create(@BindsInstance application: Application): AppComponent
    }

    // account
    fun inject(target: kb.AccountFragment)
    fun inject(target: app.profile.ProfileController)
    fun inject(target: vehicles.VehicleListController)
    fun inject(target: vehicles.VehicleDetailsController)
    fun inject(target: sms.SmsPreferencesController)
    fun inject(target: language.LanguageSelectionController)
    // cards and wallet
    fun inject(target: app.card.AddCardFragment)
    fun inject(target: app.payments.PaymentListController)
    fun inject(target: app.payments.wallet.SelectWalletController)
    fun inject(target: app.payments.wallet.FundWalletController)
    fun inject(target: app.paymentdetails.PaymentDetailsController)
    fun inject(target: app.paymentdetails.WalletOnboardingFragment)
    fun inject(target: app.checkout.PaymentListController)
    fun inject(target: app.wallet.WalletDetailsController)
    fun inject(target: createsession.CreateSessionController)
}
