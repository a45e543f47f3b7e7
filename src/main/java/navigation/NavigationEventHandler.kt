package navigation

/** The sign-in screens' navigation: the app's one [MainNavigationEventHandler] (its sign-in section). */
typealias NavigationEventHandler = MainNavigationEventHandler

typealias PinEntryNavigationHandler = MainNavigationEventHandler
