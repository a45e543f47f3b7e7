package com.mapbox.search

import android.app.Application
import android.content.Context
import com.mapbox.search.base.BaseSearchSdkInitializer
import searchsdk.SearchSdk
import x0.a_2

public class MapboxSearchSdkInitializer : a_2<SearchSdk> {
    override fun create(context: Context): SearchSdk {
        return SearchSdk.apply {
            // A context whose applicationContext is not an Application makes this cast throw
            // ClassCastException.
            initialize(context.applicationContext as Application)
        }
    }

    /**
     * The only dependency declared is BaseSearchSdkInitializer.
     */
    override fun dependencies(): List<Class<out a_2<*>>> {
        return listOf(BaseSearchSdkInitializer::class.java)
    }
}
