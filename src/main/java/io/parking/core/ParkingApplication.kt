package io.parking.core

import android.app.Application
import app.di.AppComponent
import app.di.DaggerAppComponent
import di.Injector
import timber.log.Timber

/**
 * The app: creates the one injection component, which [Injector] hands to the screens.
 */
class ParkingApplication : Application() {
    lateinit var component: AppComponent
        private set

    override fun onCreate() {
        super.onCreate()
        // Analytics and error logs go to the log. One tree, even when tests create the app again.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        component = DaggerAppComponent.factory().create(this)
        Injector.component = component
    }
}
