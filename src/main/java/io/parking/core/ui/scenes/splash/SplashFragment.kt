/*
 * Runs the launch screen: a view model decides the startup path, and this controller either plays
 * a throbbing-logo scene, swaps in an upgrade-required scene, or hands off to a navigation handler
 * once the user resource settles. The view model's splashStep choices pick the scene or start
 * login observation, while splashEvent only feeds analytics. The logo animation is shared state:
 * the loading scene creates it, a settled login cancels it, and each time it ends it publishes
 * true on doneSubject so the upgrade scene can wait for it. Notification channels are cleared and
 * the step observer is attached before start() is called.
 */
package io.parking.core.ui.scenes.splash

import analytics.Analytics
import ad.ChannelLimits
import af.ItemsSubject
import extensions.addDisposable
import extensions.goWithTransition
import extensions.throttledClicks
import fb.FacebookHelper
import app.payment.ui.BasePaymentController
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.user.User
import jb.SplashNavigationHandler
import androidx.transition.Scene
import com.passportparking.mobile.parkomaha.R
import javax.inject.Inject

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer

class SplashFragment : BasePaymentController() {
    @Inject
    internal lateinit var splashViewModel: SplashViewModel

    @Inject
    internal lateinit var facebookHelper: FacebookHelper

    private lateinit var splashNavigationHandler: SplashNavigationHandler
    override fun getControllerName(): String = "splash"

    private lateinit var animation: Animation
    /**
     * Receives true each time the logo animation ends; runAfterAnimation subscribes to it to delay
     * work until then.
     */
    private val doneSubject = ItemsSubject.create<Boolean>()

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        splashNavigationHandler = SplashNavigationHandler()
        splashViewModel.splashStep.observe(this, Observer {
            when (it) {
                // PASS, PASS_FB and ENTER_PIN differ only in the facebook and autoLogin flags
                // given to observeLogin; any step not listed here is ignored.
                SplashViewModel.SplashStep.LOADING -> showInitialLoadScene(view)
                SplashViewModel.SplashStep.UPDATE_REQUIRED -> showUpgradeRequiredScene(view)
                SplashViewModel.SplashStep.PASS -> observeLogin(false, false)
                SplashViewModel.SplashStep.PASS_FB -> observeLogin(true, false)
                SplashViewModel.SplashStep.ENTER_PIN -> observeLogin(false, true)
                // A failed PIN falls back to the plain login path (both flags false) and also
                // shows an authentication error.
                SplashViewModel.SplashStep.PASS_PIN_FAILED -> {
                    observeLogin(false, false)
                    showError(R.string.error_account_authentication)
                }
                else -> {
                }
            }
        })

        clearNotificationChannels()
        splashViewModel.start()

        splashViewModel.splashEvent.observe(this, Observer {
            when (it) {
                SplashViewModel.SplashEvent.FACEBOOK_LOGIN -> analytics.track(SplashViewModel.SplashEvent.FACEBOOK_LOGIN.event)
                SplashViewModel.SplashEvent.AUTO_LOGIN_SUCCESS -> analytics.track(SplashViewModel.SplashEvent.AUTO_LOGIN_SUCCESS.event)
                SplashViewModel.SplashEvent.AUTO_LOGIN_FAIL -> analytics.track(SplashViewModel.SplashEvent.AUTO_LOGIN_FAIL.event)
                SplashViewModel.SplashEvent.AUTO_LOGIN_MISSING_KEYS -> {
                    val bundle = Bundle()
                    // If params is null, the event is tracked with an empty bundle.
                    SplashViewModel.SplashEvent.AUTO_LOGIN_MISSING_KEYS.params?.forEach {
                        bundle.putBoolean(it.key, it.value)
                    }

                    analytics.track(SplashViewModel.SplashEvent.AUTO_LOGIN_MISSING_KEYS.event, bundle)
                }
                else -> {
                }
            }
        })
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_splash, container, false)
    }

    private fun showInitialLoadScene(view: View) {
        val sceneRoot: ViewGroup = view.findViewById(R.id.sceneRoot)
        // The non-null assertion requires the fragment to be attached to an activity when the
        // LOADING step arrives.
        val scene = Scene.getSceneForLayout(sceneRoot, R.layout.scene_initial_load, activity!!)
        // The animation starts in the enter action, after the scene layout is placed under
        // sceneRoot, so the splashLogo lookup on the fragment view can find it.
        scene.setEnterAction {
            startLogoAnimation(view)
        }
        scene.goWithTransition(activity, null)
    }

    private fun startLogoAnimation(view: View) {
        // Each call loads a new animation and replaces the field, so later cancel and repeatCount
        // changes apply to the most recent one.
        animation = AnimationUtils.loadAnimation(activity, R.anim.rob_throb)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                doneSubject.onNext(true)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        val splashLogo: ImageView = view.findViewById(R.id.splashLogo)
        splashLogo.startAnimation(animation)
    }

    private fun observeLogin(facebook: Boolean, autoLogin: Boolean) {
        // Only SUCCESS and ERROR lead to navigation, and both take the same path. For example,
        // ENTER_PIN gives facebook=false and autoLogin=true, so the longer navigate call passes
        // the view model's PIN username, user id and destination.
        splashViewModel.userResource.observe(this, Observer<Resource<User>> { resource ->
            when (resource.status) {
                Status.SUCCESS, Status.ERROR -> {
                    // The logo animation is stopped before the handler navigates away.
                    animation.cancel()
                    if (autoLogin) {
                        splashNavigationHandler.navigate(activity, facebook, autoLogin, splashViewModel.pinUsername, splashViewModel.pinUserId, splashViewModel.pinDestination)
                    } else {
                        splashNavigationHandler.navigate(activity, facebook, autoLogin)
                    }
                }
                else -> {
                }
            }
        })
    }

    private fun showUpgradeRequiredScene(view: View) {
        // The upgrade scene is only swapped in once doneSubject reports that the logo animation
        // has ended, so the logo finishes its current cycle first.
        runAfterAnimation {
            val sceneRoot: ViewGroup = view.findViewById(R.id.sceneRoot)
            val scene = Scene.getSceneForLayout(sceneRoot, R.layout.scene_upgrade_required, activity!!)
            scene.setEnterAction { bindUpgradeScene(view, scene, this) }
            scene.goWithTransition(activity, R.transition.transition_upgrade_required_scene)
        }
    }

    private fun bindUpgradeScene(view: View, scene: Scene, fragment: SplashFragment) {
        val appName = view.resources.getString(R.string.app_name)
        scene.sceneRoot
                .findViewById<TextView>(R.id.upgradeDescription)
                .text = view.resources.getString(R.string.upgrade_description, appName)
        // The cast requires an attached activity when the scene enters.
        fragment.analytics.trackScreen(fragment.activity as Activity, "login_update_required", null)

        val clicks = scene.sceneRoot.findViewById<View>(R.id.updateButton).throttledClicks()
        // Each click emitted by the button opens the update flow and then tracks login_update_now.
        clicks.subscribe {
            fragment.splashNavigationHandler.navigateToUpdate(fragment.activity)
            fragment.analytics.track("login_update_now", null)
        }
    }

    // Lets the logo animation run once more, then runs the action when it has finished.
    private fun runAfterAnimation(action: () -> Unit) {
        animation.repeatCount = 1
        // False values are ignored, and each true value runs the action again.
        val subscription = doneSubject.subscribe { done ->
            if (done) action()
        }

        // The subscription is kept in the controller's disposables with its other subscriptions.
        disposables.addDisposable(subscription)
    }

    override fun initPayments() {
        super.initPayments()
        // Analytics injection runs after the base payment setup.
        Analytics.inject(this)
    }

    // Deletes the notification channels with ids from 303303 up to the current channel id.
    private fun clearNotificationChannels() {
        activity?.let { context ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The until range leaves out the upper bound. If the two limits were 5 and 8,
                // channels "5", "6" and "7" would be deleted, and equal limits delete nothing. Ids
                // are turned into strings because channel ids are strings.
                for (i in ChannelLimits.FIRST_CHANNEL_ID until ChannelLimits.nextChannelId()) {
                    notificationManager.deleteNotificationChannel(i.toString())
                }
            }
        }
    }
}
