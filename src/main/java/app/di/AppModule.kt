package app.di

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.payment.ui.ViewModelFactory
import dagger.Binds
import dagger.Module
import dagger.Provides
import javax.inject.Provider

@Module
abstract class AppModule {
    @Binds
    abstract fun context(application: Application): Context

    companion object {
        /** The app's own preferences (the card account key among them). */
        @Provides
        fun sharedPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

        /** The screens' `viewModelFactory`: creates the view models bound in [ViewModelModule]. */
        @Provides
        fun viewModelFactory(
            creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
        ): ViewModelProvider.Factory = ViewModelFactory(creators)
    }
}
