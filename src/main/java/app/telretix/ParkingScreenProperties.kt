package app.telretix

import createsession.ParkingScreen

// The screen's accessors in the property form the duration step uses.
internal val ParkingScreen.viewModel get() = viewModel()
internal val ParkingScreen.sharedViewModel get() = sharedViewModel()
internal val ParkingScreen.activity get() = activity()
internal val ParkingScreen.context get() = contextOrNull()
internal val ParkingScreen.analytics get() = analytics()
internal val ParkingScreen.createSessionBinding get() = binding()
