// Stand-in for the Mapbox Search SDK's com.mapbox.search.base.BaseSearchSdkInitializer (not served): the
// androidx.startup initializer that the search SDK's own initializer depends on. It has nothing to set up here.
package com.mapbox.search.base

import android.content.Context
import androidx.startup.Initializer

class BaseSearchSdkInitializer : Initializer<Unit> {
    override fun create(context: Context) = Unit

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
