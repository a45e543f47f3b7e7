package io.parking.core.ui.activities.controller

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.passportparking.mobile.parkomaha.R

/** Shows the app's name; the root until the splash screen takes its place. */
class AppNameController : Controller() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_app_name, container, false)
}
