package com.mapbox.search

import androidx.startup.AppInitializer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MapboxSearchSdkInitializerTest {
    /** Robolectric creates manifest providers on first use, where Android creates them at process start. */
    @Test
    fun startupProviderFromTheManifestRunsIt() {
        val app = RuntimeEnvironment.getApplication()
        app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")!!.close()
        assertTrue(AppInitializer.getInstance(app).isEagerlyInitialized(MapboxSearchSdkInitializer::class.java))
    }
}
