package app.telretix

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import app.checkout.ConfirmPaymentSharedViewModel
import com.passportparking.mobile.parkomaha.R
import extensions.addDisposable
import extensions.throttleClicks
import extensions.transitionTo
import format.formatDuration
import io.parking.core.data.rate.Rate
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker
import logging.Logger
import notification.SnackbarMessage
import notifications.showSpaceNotifications
import createsession.CreateSessionViewModel
import createsession.ParkingScreen
import picker.SelectionPicker
import ratecalculator.Increment
import ratecalculator.LogLevel
import ratecalculator.PickerRate
import ratecalculator.RatePickerView
import ratecalculator.RateState
import rates.RatePickerV3Fragment as DurationPickerFragment
import ratepicker.toPickerRate
import ratepicker.toPickerShortcut
import scenes.bindSceneActions
import scenes.bindZone
import scenes.setFee
import scenes.updateFee
import vehicles.displayPlate

/**
 * A null duration from the updates stream is ignored before the view model is consulted. The v3
 * flag is passed along so the view model can decide differently for each picker version.
 */
private fun ParkingScreen.onRatePickerHintChange(duration: Long?) {
    if (duration == null) return
    if (viewModel.shouldShowRatePickerHint(duration, featureFlags.isRatePickerV3Enabled())) {
        showRatePickerHint()
    }
}

/**
 * Entry point for the duration step. The scene is read from the scene root before enterScene runs,
 * and on a restored state no transition starts. The park button is then looked up through that
 * scene's root. If there is no current scene or the layout has no parkButton, the safe-call chain
 * yields null, and null is what gets handed to addDisposable.
 */
fun ParkingScreen.enter(state: CreateSessionViewModel.CreateSessionState) {
    clearMapFragment(false)
    val currentScene = Scene.getCurrentScene(createSessionBinding.sceneRoot)
    if (!state.isRestored) {
        enterScene(state)
    }
    disposables.addDisposable(
        currentScene?.sceneRoot
            ?.findViewById<LoadingButton>(R.id.parkButton)
            ?.button
            ?.throttleClicks()
            ?.subscribe {
                // Clicks are throttled, and each click that gets through confirms the current
                // duration in the view model and dismisses any hint snackbar still showing.
                viewModel.confirmDuration()
                hideRatePickerHint()
            }
    )
}

/**
 * Both branches use the same tag, which is the key hideRatePickerHint dismisses by. Only the
 * snackbar layout differs between picker versions.
 */
private fun ParkingScreen.showRatePickerHint() {
    enqueueNotification(
        if (featureFlags.isRatePickerV3Enabled()) {
            SnackbarMessage(
                layoutRes = R.layout.v3_rate_picker_hint,
                tag = "BUNDLE_RATE_PICKER_NOTIFICATION_TAG"
            )
        } else {
            SnackbarMessage(
                layoutRes = R.layout.rate_picker_hint,
                tag = "BUNDLE_RATE_PICKER_NOTIFICATION_TAG"
            )
        }
    )
}

/**
 * bindDurationScene becomes the scene's enter action, so the views are bound when the scene is
 * entered, and then the transition starts. The picker and the views fade in only when the
 * transition ends, and the zone is bound once more against the final view tree. ratePicker is null
 * on the v3 and shortcuts-only paths, so animateIn is skipped there.
 */
private fun ParkingScreen.transitionIntoEnterRate(
    scene: Scene,
    state: CreateSessionViewModel.CreateSessionState,
    ratePicker: RatePickerView?,
    transitionRes: Int
) {
    scene.setEnterAction {
        bindDurationScene(state, scene, ratePicker)
    }
    scene.transitionTo(
        activity,
        transitionRes,
        object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                super.onTransitionEnd(transition)

                ratePicker?.animateIn()
                animateViewsIn(scene)
                // As in bindDurationScene, the zone must be set by now, or the assertion throws.
                bindZone(state.zone!!, scene)
            }
        }
    )
}

/**
 * The zone, texts, actions and notifications are bound first. Then either the v3 fragment or the
 * legacy shortcuts and rate picker are set up. routeAfterRate comes last because it may confirm
 * and leave the screen straight away. The zone must be non-null, and on the legacy path the rate
 * must be non-null too.
 */
private fun ParkingScreen.bindDurationScene(
    state: CreateSessionViewModel.CreateSessionState,
    scene: Scene,
    ratePicker: RatePickerView?
) {
    val zone = state.zone!!
    bindZone(zone, scene)
    bindSceneTexts(state, scene)
    bindSceneActions(scene)
    updateSpaceNotifications(state, scene)
    onSceneEntered(state, scene)
    if (featureFlags.isRatePickerV3Enabled()) {
        setupDurationPicker(state, scene)
    } else {
        updateShortcuts(state, scene)
        bindRatePicker(ratePicker, scene)
        setupShortcutListener(state, state.rate!!, scene)
    }
    routeAfterRate(state, scene)
}

/**
 * The screen keeps the new duration, then the for and until texts are formatted from it using the
 * rate's creation time and timezone. The first element of the result goes to durationTextFor and
 * the second to durationTextUntil. View model state and its rate must both be non-null, or the
 * assertions throw.
 */
private fun ParkingScreen.updateDurationTexts(duration: Long, scene: Scene) {
    updateSelectedDuration(duration)

    val rate = viewModel.state.value!!.rate!!

    val durationTexts = formatDuration(
        activity as Context,
        duration,
        rate.createdAt,
        rate.timezone
    )

    scene.sceneRoot
        .findViewById<TextView>(R.id.durationTextFor)
        ?.text = durationTexts.first
    scene.sceneRoot
        .findViewById<TextView>(R.id.durationTextUntil)
        ?.text = durationTexts.second
}

/**
 * Connects the legacy picker to the scene. An increment change updates the texts, the fee and the
 * shortcut pills, and reaching the maximum snaps back to the last available increment. Nothing is
 * wired when the activity is gone.
 */
private fun ParkingScreen.setupRatePickerListener(
    ratePicker: RatePickerView,
    scene: Scene
) {
    val shortcutPicker = scene.sceneRoot
        .findViewById<ShortcutPicker>(R.id.shortcutPicker)

    if (activity?.resources == null) return

    val listener = object : RatePickerView.Listener {
        override fun onMinReached(increment: Increment) {
            println("We hit our min: $increment")
        }

        override fun onMaxReached(increment: Increment) {
            // Without an activity there is no string to show, so the callback stops before any
            // notification or reselection.
            val currentActivity = activity ?: return

            val alertMessage = currentActivity.getString(R.string.max_duration_reached)
            enqueueNotification(SnackbarMessage.fromMessage(alertMessage))

            // Fall back to the longest increment that can still be selected
            val lastAvailableRate = ratePicker.increments.last { it.isAvailable }

            // When the increment that hit the maximum is already the last available one, nothing
            // is reselected. Otherwise the texts and fee are refreshed through onIncrementChanged
            // and the picker is moved to that index. indexOf gives -1 when the increment is
            // absent, which the check guards.
            if (lastAvailableRate != increment) {
                onIncrementChanged(lastAvailableRate)
                val index = ratePicker.increments.indexOf(lastAvailableRate)
                if (index >= 0) {
                    ratePicker.selectIncrementAt(index)
                }
            }
        }

        override fun onIncrementChanged(increment: Increment) {
            if (activity == null) return
            // An increment with a zero amount leaves the texts and fee as they are.
            if (increment.amount == 0L) return

            // The fee table lookup by minutes wins. The increment's own fee is used only when
            // there is no exact match. The third argument tells updateFee which of the two was
            // used.
            val fee = findFee(increment.minutes)

            updateDurationTexts(increment.minutes, scene)

            updateFee(
                fee ?: increment.fee,
                scene,
                fee != null
            )

            // A manual picker move clears any pill selection. An increment with no shortcuts also
            // resets the pill picker's duration to zero.
            shortcutPicker?.clearSelection()
            if (increment.shortcuts.isEmpty()) {
                shortcutPicker?.setDuration(0L)
            }

            analytics.logEvent("create_session_picker_change")
        }

        // This handles the picker-to-pill direction; setupShortcutListener handles pill-to-picker.
        override fun onShortcutSelected(shortcut: PickerRate.Shortcut) {
            shortcutPicker?.setDuration(shortcut.duration)
        }

        override fun onReady() {}

        override fun onInteraction() {
            hideRatePickerHint()
        }
    }
    ratePicker.setListener(listener)
}

/**
 * The legacy pill listener logs each selection and syncs the pill picker, the texts and the fee.
 * When the rate is not shortcuts-only, it also moves the wheel picker to the matching shortcut. If
 * the layout has no shortcutPicker, no listener is set.
 */
private fun ParkingScreen.setupShortcutListener(
    state: CreateSessionViewModel.CreateSessionState,
    rate: Rate,
    scene: Scene
) {
    val shortcutPicker = scene.sceneRoot
        .findViewById<ShortcutPicker>(R.id.shortcutPicker)
        ?: return

    val listener = object : SelectionPicker.Listener<Rate.Shortcut> {
        override fun onItemSelected(item: Rate.Shortcut) {
            hideRatePickerHint()
            val number = state.zone?.number

            analytics.logEvent(
                "create_session_shortcut_pill",
                bundleOf(
                    "zone_number" to number,
                    "shortcut_description" to item.description,
                    "shortcut_label" to item.label,
                    "shortcut_name" to item.name,
                    "shortcut_duration" to item.duration
                )
            )
            shortcutPicker.setDuration(item.duration)

            // The same precedence as for picker increments applies: the fee table's exact match
            // first, then the shortcut's own parking fee.
            val fee = findFee(item.duration)

            updateDurationTexts(item.duration, scene)

            updateFee(
                fee ?: item.parkingFee,
                scene,
                fee != null
            )

            if (!rate.isShortcutsOnly) {
                // bindRatePicker put the RatePickerView in as the first child of this frame. If
                // the frame is missing or its child is of another type, the cast gives null and no
                // shortcut is selected.
                val ratePicker = scene.sceneRoot
                    .findViewById<FrameLayout>(R.id.ratePicker)
                    ?.children
                    ?.firstOrNull() as? RatePickerView

                ratePicker?.selectShortcut(item.toPickerShortcut())
            }
        }

        override fun onSelectionCleared() {}
    }

    shortcutPicker.setListener(listener)
}

/**
 * Only the snackbar carrying the hint tag is dismissed; other queued notifications stay.
 */
private fun ParkingScreen.hideRatePickerHint() {
    dismissNotification("BUNDLE_RATE_PICKER_NOTIFICATION_TAG")
}

/**
 * Each view whose alpha is exactly zero fades in over one second, and alphaBy(1) from zero ends
 * fully opaque. Views already showing at any non-zero alpha are left alone, as are views missing
 * from the layout.
 */
private fun ParkingScreen.animateViewsIn(scene: Scene) {
    val sceneRoot = scene.sceneRoot

    val durationTextFor = sceneRoot.findViewById<TextView>(R.id.durationTextFor)
    if (durationTextFor != null && durationTextFor.alpha == 0.0f) {
        durationTextFor
            .animate()
            .setDuration(1000L)
            .alphaBy(1.0f)
            .setInterpolator(FastOutSlowInInterpolator())
            ?.start()
    }

    val durationTextUntil = sceneRoot.findViewById<TextView>(R.id.durationTextUntil)
    if (durationTextUntil != null && durationTextUntil.alpha == 0.0f) {
        durationTextUntil
            .animate()
            .setDuration(1000L)
            .alphaBy(1.0f)
            .setInterpolator(FastOutSlowInInterpolator())
            ?.start()
    }

    val parkButton = sceneRoot.findViewById<LoadingButton>(R.id.parkButton)
    if (parkButton != null && parkButton.alpha == 0.0f) {
        parkButton
            .animate()
            .setDuration(1000L)
            .alphaBy(1.0f)
            .setInterpolator(FastOutSlowInInterpolator())
            ?.start()
    }

    val ratePicker = sceneRoot.findViewById<FrameLayout>(R.id.ratePicker)
    if (ratePicker != null && ratePicker.alpha == 0.0f) {
        ratePicker
            .animate()
            .setDuration(1000L)
            .alphaBy(1.0f)
            .setInterpolator(FastOutSlowInInterpolator())
            ?.start()
    }

    // The legacy path stops here, since only v3 layouts have the hours and minutes counters.
    if (!featureFlags.isRatePickerV3Enabled()) return

    // The v3 counters are only measurable after the first layout pass
    sceneRoot.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val hoursCounter = sceneRoot.findViewById<CardView>(R.id.hoursCounter)
            if (hoursCounter != null && hoursCounter.alpha == 0.0f) {
                hoursCounter
                    .animate()
                    .setDuration(1000L)
                    .alphaBy(1.0f)
                    .setInterpolator(FastOutSlowInInterpolator())
                    ?.start()
            }
            val minutesCounter = sceneRoot.findViewById<CardView>(R.id.minutesCounter)
            if (minutesCounter != null && minutesCounter.alpha == 0.0f) {
                minutesCounter
                    .animate()
                    .setDuration(1000L)
                    .alphaBy(1.0f)
                    .setInterpolator(FastOutSlowInInterpolator())
                    ?.start()
            }
            // Removing the listener after its first call keeps the counters from being checked
            // again on every later layout pass.
            sceneRoot.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    })
}

/**
 * Looks for an exact match in the rate's fee table. For example, a duration of 60 matches only an
 * entry whose increment is 60, while 45 with no entry gives null, and callers then fall back to
 * the fee on the increment or shortcut. The result is also null when the state, rate or table is
 * missing.
 */
private fun ParkingScreen.findFee(duration: Long): Float? {
    return viewModel.state.value
        ?.rate
        ?.feeIncrements
        ?.firstOrNull { increment -> increment.increment == duration }
        ?.totalFees
        ?.amount
}

/**
 * Sets the initial selection once the picker is in place. For a shortcuts-only rate, the first
 * shortcut's duration is preset, and the park button fades in because there is nothing to pick.
 * Otherwise the picker is set to an existing quote's length, or reset.
 */
private fun ParkingScreen.bindRateSelection(scene: Scene) {
    val rate = viewModel.state.value?.rate ?: return

    if (rate.isShortcutsOnly) {
        val shortcut = rate.shortcuts?.getOrNull(0)

        if (shortcut != null) {
            scene.sceneRoot
                .findViewById<ShortcutPicker>(R.id.shortcutPicker)
                ?.setDuration(shortcut.duration)

            updateDurationTexts(shortcut.duration, scene)
        }

        val parkButton = scene.sceneRoot
            .findViewById<LoadingButton>(R.id.parkButton)

        if (parkButton != null && parkButton.alpha == 0.0f) {
            parkButton
                .animate()
                .setDuration(1000L)
                .alphaBy(1.0f)
                .setInterpolator(FastOutSlowInInterpolator())
                ?.start()
        }
    } else {
        val ratePicker = scene.sceneRoot
            .findViewById<FrameLayout>(R.id.ratePicker)
            ?.children
            ?.firstOrNull() as? RatePickerView

        // Preselect the duration of an existing quote
        val quote = viewModel.state.value?.quote

        if (quote != null) {
            // Quote length in minutes
            val timeLimit = (quote.endTime.toEpochSecond() - quote.startTime.toEpochSecond()) / 60

            if (ratePicker != null) {
                ratePicker.selectDuration(timeLimit)
                return
            }
        }
        // This is reached when there is no quote or no picker. Without a picker, the safe call
        // does nothing.
        ratePicker?.resetSelection(true)
    }
}

/**
 * Needs a rate to decide anything; without one, neither the hint nor the park button is set up
 * here.
 */
private fun ParkingScreen.routeAfterRate(
    state: CreateSessionViewModel.CreateSessionState,
    scene: Scene
) {
    val rate = state.rate ?: return

    // A single shortcut leaves nothing to pick, so go straight on
    if (rate.isShortcutsOnly && rate.shortcuts?.size == 1) {
        viewModel.confirmDuration()
        sharedViewModel.navigateTo(ConfirmPaymentSharedViewModel.Screen.CREATE_SESSION_SCREEN)
        return
    }
    // When there is more than one choice, the hint observer and the park button click are wired
    // instead.
    setupRatePickerHint(scene)
}

/**
 * The layout depends on two things: the v3 flag, and whether a space was chosen (space layouts) or
 * not (vehicle layouts). The transition depends only on the space. The v3 and shortcuts-only paths
 * transition at once without a picker. The legacy path first builds a RatePickerView and
 * transitions when it reports ready. The activity must be non-null, and so must the rate when v3
 * is off.
 */
private fun ParkingScreen.enterScene(state: CreateSessionViewModel.CreateSessionState) {
    val ratePickerV3 = featureFlags.isRatePickerV3Enabled()
    val layout = if (ratePickerV3) {
        if (state.space == null) {
            R.layout.scene_enter_duration_vehicle_v3
        } else {
            R.layout.scene_enter_duration_space_v3
        }
    } else {
        if (state.space == null) {
            R.layout.scene_enter_duration_vehicle
        } else {
            R.layout.scene_enter_duration_space
        }
    }
    val transition = if (state.space == null) {
        R.transition.transition_enter_duration_plate_scene
    } else {
        R.transition.transition_enter_duration_space_scene
    }
    val durationScene = Scene.getSceneForLayout(createSessionBinding.sceneRoot, layout, activity!!)
    if (ratePickerV3 || state.rate!!.isShortcutsOnly) {
        transitionIntoEnterRate(durationScene, state, null, transition)
    } else {
        setupRatePicker(durationScene, state, transition)
    }
}

private fun ParkingScreen.bindSceneTexts(
    state: CreateSessionViewModel.CreateSessionState,
    scene: Scene
) {
    val zoneTextView = scene.sceneRoot
        .findViewById<TextView>(R.id.zoneText)
    val titleView = scene.sceneRoot
        .findViewById<TextView>(R.id.zoneTitleTextView)
    // Hiding the zone removes its text, title, divider and info button. The texts below are still
    // set, but they stay hidden.
    if (viewModel.shouldHideZone()) {
        zoneTextView?.visibility = View.GONE
        titleView?.visibility = View.GONE
        scene.sceneRoot
            .findViewById<View>(R.id.zoneDivider)
            ?.visibility = View.GONE
        scene.sceneRoot
            .findViewById<ImageButton>(R.id.infoButton)
            ?.visibility = View.GONE
    }
    scene.sceneRoot
        .findViewById<TextView>(R.id.plateTitleTextView)
        ?.text = activity?.getString(R.string.vehicle)
    scene.sceneRoot
        .findViewById<TextView>(R.id.spaceTitleTextView)
        ?.text = activity?.getString(R.string.space)
    zoneTextView?.text = state.zone?.number
    scene.sceneRoot
        .findViewById<TextView>(R.id.spaceTextView)
        ?.text = state.space?.number
    scene.sceneRoot
        .findViewById<TextView>(R.id.plateText)
        ?.text = state.vehicle?.displayPlate()
    titleView?.text = zoneTitleText(state)
}

/**
 * Space notifications are shown as warnings, and the button switches to a warning icon tinted with
 * the warn colour. The button's visibility depends only on the space policy: visible when the
 * policy is non-empty, INVISIBLE otherwise, so it keeps its layout space whatever the
 * notifications are.
 */
private fun ParkingScreen.updateSpaceNotifications(
    state: CreateSessionViewModel.CreateSessionState,
    scene: Scene
) {
    val spacePolicy = state.space?.spacePolicy
    val hasSpacePolicy = !spacePolicy.isNullOrEmpty()
    val notifications = state.space?.notifications
    val spaceNotificationButton = scene.sceneRoot
        .findViewById<ImageButton>(R.id.spaceNotificationButton)
    if (notifications != null && notifications.isNotEmpty()) {
        showSpaceNotifications(notifications, ParkingScreen.NotificationLevel.WARNING)
        spaceNotificationButton?.setImageResource(R.drawable.ic_warning)
        spaceNotificationButton?.setColorFilter(
            ContextCompat.getColor(activity as Context, R.color.warn)
        )
    }
    spaceNotificationButton?.visibility = if (hasSpacePolicy) View.VISIBLE else View.INVISIBLE
}

/**
 * Duration updates are observed with the screen as lifecycle owner, so the hint is checked on each
 * change. The park button is wired the same way enter does it.
 */
private fun ParkingScreen.setupRatePickerHint(scene: Scene) {
    viewModel.durationUpdates.observe(this) { onRatePickerHintChange(it) }
    disposables.addDisposable(
        scene.sceneRoot
            .findViewById<LoadingButton>(R.id.parkButton)
            ?.button
            ?.throttleClicks()
            ?.subscribe {
                viewModel.confirmDuration()
                hideRatePickerHint()
            }
    )
}

/**
 * The picker is added to the ratePicker frame. Its ready-only listener from setupRatePicker is
 * cleared before the scene listener replaces it. With no picker, only the selection step runs.
 */
private fun ParkingScreen.bindRatePicker(
    ratePicker: RatePickerView?,
    scene: Scene
) {
    if (ratePicker != null) {
        scene.sceneRoot
            .findViewById<FrameLayout>(R.id.ratePicker)
            ?.addView(ratePicker)
        ratePicker.setListener(null)
        setupRatePickerListener(ratePicker, scene)
    }
    // The selection is made once the picker is in the scene and its listener hears it.
    bindRateSelection(scene)
}

/**
 * This is the v3 path. The increment values of the rate become the picker's choices, and the
 * fragment replaces whatever sits in the container under its tag. The fragment's selected
 * increment then drives the texts and fee. Nothing happens when the rate has no increments, and
 * the rate and zone must be non-null.
 */
private fun ParkingScreen.setupDurationPicker(
    state: CreateSessionViewModel.CreateSessionState,
    scene: Scene
) {
    val rate = state.rate!!

    if (rate.increments == null) return
    val increments = rate.increments!!

    val selections = increments.rates
        .map { it.increment }
        .toLongArray()

    val excludedSources = state.zoneRules?.excludedSources ?: emptyList()

    // Shortcuts from excluded sources are dropped before they reach the fragment, and the result
    // is null when the rate has none.
    val shortcuts = rate.shortcuts
        ?.filterNot { shortcut -> excludedSources.contains(shortcut.source) }
        as? ArrayList<Rate.Shortcut>

    val durationPickerFragment = DurationPickerFragment.newInstance(
        selections,
        shortcuts,
        state.zone!!.settings.isCommercial
    )

    (activity as? AppCompatActivity)?.supportFragmentManager?.let { fragmentManager ->
        val durationSelectionContainer = scene.sceneRoot
            .findViewById<ViewGroup>(R.id.durationSelectionContainer)
            ?: return@let
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(
            durationSelectionContainer.id,
            durationPickerFragment,
            "RATE_PICKER_V3_FRAGMENT"
        )
        transaction.commit()
    }

    durationPickerFragment.selectedIncrement().observe(this) { duration ->
        if (duration == null) return@observe

        hideRatePickerHint()
        // A duration with no matching increment is ignored. The fee comes from the rate entry
        // itself, so false is passed as the table-match flag.
        val selectedRate = increments.rates.firstOrNull { it.increment == duration }
        if (selectedRate != null) {
            updateDurationTexts(selectedRate.increment, scene)
            updateFee(selectedRate.fees.parkingFee, scene, false)
        }
    }
}

/**
 * Only runs when the rate has valid rates. A rate that is neither shortcuts-only nor has shortcuts
 * hides the pills. Otherwise the pills are filled with the non-excluded shortcuts and the picker
 * frame is hidden. For a rate that is not shortcuts-only, the frame is then shown again, so both
 * end up visible. For a shortcuts-only rate, the frame stays hidden and the first shortcut is
 * preselected with its fee. An invalid rate is logged and shows an error.
 */
private fun ParkingScreen.updateShortcuts(
    state: CreateSessionViewModel.CreateSessionState,
    scene: Scene
) {
    val rate = state.rate

    if (rate != null && rate.hasValidRates) {
        val shortcutPicker = scene.sceneRoot
            .findViewById<ShortcutPicker>(R.id.shortcutPicker)

        if (!rate.isShortcutsOnly && !rate.hasShortcuts) {
            shortcutPicker?.visibility = View.GONE
        } else {
            val shortcuts = state.rate!!.shortcuts ?: emptyList()

            val excludedSources = state.zoneRules?.excludedSources ?: emptyList()

            shortcutPicker?.setItems(
                shortcuts.filterNot { shortcut -> excludedSources.contains(shortcut.source) },
                state.zone!!.settings.isCommercial
            )
            shortcutPicker?.visibility = View.VISIBLE
            scene.sceneRoot
                .findViewById<FrameLayout>(R.id.ratePicker)
                ?.visibility = View.GONE
        }
        if (!rate.isShortcutsOnly) {
            scene.sceneRoot
                .findViewById<FrameLayout>(R.id.ratePicker)
                ?.visibility = View.VISIBLE
        } else {
            val shortcut = rate.shortcuts?.firstOrNull()

            if (shortcut != null) {
                shortcutPicker?.setDuration(shortcut.duration)

                updateDurationTexts(shortcut.duration, scene)
                setFee(shortcut.parkingFee, scene)
            }
        }
    } else {
        val zone = viewModel.state.value!!.zone
        val message = "Rate for zone: ${zone?.number} is not valid"
        Logger.d(Throwable(message))
        showError(R.string.error_rates)
    }
}

/**
 * The picker is built before the scene exists and fed the rate. Its only active callback, onReady,
 * starts the transition, so the scene is entered only after the picker has processed the rate. If
 * the conversion throws, the zone is logged and an error is shown, and this method then starts no
 * transition. Without a context, nothing is built.
 */
private fun ParkingScreen.setupRatePicker(
    scene: Scene,
    state: CreateSessionViewModel.CreateSessionState,
    transitionRes: Int
) {
    val pickerContext = context ?: return

    val ratePicker = RatePickerView(pickerContext)
    ratePicker.setLogLevel(LogLevel.VERBOSE)
    ratePicker.setListener(object : RatePickerView.Listener {
        override fun onReady() {
            transitionIntoEnterRate(scene, state, ratePicker, transitionRes)
        }

        override fun onShortcutSelected(shortcut: PickerRate.Shortcut) {}

        override fun onIncrementChanged(increment: Increment) {}

        override fun onMinReached(increment: Increment) {}

        override fun onMaxReached(increment: Increment) {}
    })
    try {
        val rate = state.rate!!
        val pickerRate = rate.toPickerRate()
        ratePicker.setRateState(RateState(pickerRate, null))
    } catch (e: Exception) {
        Logger.e(
            e,
            RatePickerView::class.java.simpleName,
            "Unable to parse rate for zone %s",
            viewModel.state.value!!.zone?.number
        )
        showError(R.string.error_rates)
    }
}
