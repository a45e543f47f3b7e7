/*
 * Creates ViewModels from injected providers keyed by their class.
 */
package app.payment.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory(
    private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards javax.inject.Provider<ViewModel>>
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        var creator: javax.inject.Provider<ViewModel>? = creators[modelClass]
        if (creator == null) {
            // With no exact key, this falls back to the first entry whose class is a subtype of
            // modelClass, so map order decides between several matches. If nothing matches, the
            // call throws.
            for ((key, value) in creators) {
                if (modelClass.isAssignableFrom(key)) {
                    creator = value
                    break
                }
            }
        }
        if (creator == null) {
            throw IllegalArgumentException("unknown model class " + modelClass)
        }
        return creator.get() as T
    }
}
