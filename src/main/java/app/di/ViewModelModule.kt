package app.di

import androidx.lifecycle.ViewModel
import dagger.Module
import dagger.multibindings.Multibinds

/**
 * The view models that `viewModelFactory` creates, one binding each:
 * `@Binds @IntoMap @ViewModelKey(XViewModel::class) abstract fun x(viewModel: XViewModel): ViewModel`
 */
@Module
abstract class ViewModelModule {
    @Multibinds
    abstract fun viewModels(): Map<Class<out ViewModel>, ViewModel>
}
