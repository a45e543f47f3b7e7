package viewbinding

import android.view.View
import com.bluelinelabs.conductor.Controller
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * `val binding by viewBinding(XBinding::bind)`: the binding of the controller's current view,
 * made anew when the controller gets a new view. Reading it while the controller has no view
 * throws [IllegalStateException].
 */
fun <T> Controller.viewBinding(bind: (View) -> T): ReadOnlyProperty<Controller, T> = ViewBindingDelegateFactory.create(this, bind)

object ViewBindingDelegateFactory {

    fun <T> create(controller: Controller, bind: (View) -> T): ReadOnlyProperty<Controller, T> =
        ControllerViewBinding(controller, bind)
}

private class ControllerViewBinding<T>(
    private val controller: Controller,
    private val bind: (View) -> T
) : ReadOnlyProperty<Controller, T> {

    private var boundView: View? = null
    private var binding: T? = null

    override fun getValue(thisRef: Controller, property: KProperty<*>): T {
        val view = controller.view ?: throw IllegalStateException("${property.name} is read while ${controller.javaClass.simpleName} has no view")
        if (view !== boundView) {
            binding = bind(view)
            boundView = view
        }
        @Suppress("UNCHECKED_CAST")
        return binding as T
    }
}
