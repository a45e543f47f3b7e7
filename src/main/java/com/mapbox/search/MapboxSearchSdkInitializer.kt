/*
 * Hooks the search SDK into androidx.startup: create initializes the SearchSdk object with the
 * Application and returns that same object, once BaseSearchSdkInitializer has run.
 */
package com.mapbox.search

import android.app.Application
import android.content.Context
import com.mapbox.search.base.BaseSearchSdkInitializer
import searchsdk.SearchSdk
import androidx.startup.Initializer

public class MapboxSearchSdkInitializer : Initializer<SearchSdk> {
    override fun create(context: Context): SearchSdk {
        return SearchSdk.apply {
            // The cast throws ClassCastException if the application context is not an Application.
            initialize(context.applicationContext as Application)
        }
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(BaseSearchSdkInitializer::class.java)
    }
}
