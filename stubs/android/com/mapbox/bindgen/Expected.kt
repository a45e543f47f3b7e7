// Stand-in for the Mapbox common library's com.mapbox.bindgen.Expected (not served): either a value or an error.
package com.mapbox.bindgen

class Expected<E, V> private constructor(val error: E?, val value: V?) {
    val isValue: Boolean get() = value != null
    val isError: Boolean get() = error != null

    companion object {
        fun <E, V> value(value: V): Expected<E, V> = Expected(null, value)
        fun <E, V> error(error: E): Expected<E, V> = Expected(error, null)
    }
}
