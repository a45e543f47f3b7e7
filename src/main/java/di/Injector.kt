package di

import app.di.AppComponent

/**
 * Where the screens ask for their `@Inject` members: `Injector.inject(this)`. It calls the
 * component's `inject` method for the exact class of the target; every class injected this way
 * has one in [AppComponent].
 */
object Injector {
    /** Set by the Application when it creates the component. */
    lateinit var component: AppComponent

    fun inject(target: Any) {
        val method = AppComponent::class.java.methods.firstOrNull {
            it.name == "inject" && it.parameterTypes.singleOrNull() == target.javaClass
        } ?: throw IllegalStateException("AppComponent has no inject(${target.javaClass.name})")
        method.invoke(component, target)
    }
}
