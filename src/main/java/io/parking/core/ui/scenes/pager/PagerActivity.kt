/*
 * Hosts a swipeable pager whose set of pages depends on account data and on a session check. Each
 * successful account load builds either a three-page layout (find parking, active session,
 * account) or a two-page layout without find parking. showPage, onBackPressed and
 * PageChangeListener each convert between PagerPage values or tracking names and pager indices
 * inside viewModel.observeSessionChecked, using hasSession or the shared hasAccountLabel flag.
 * Separately, each resume watches the logged-in state and sends the user to login when it reports
 * false.
 */
package io.parking.core.ui.scenes.pager

import android.os.Bundle
import androidx.lifecycle.Observer
import dc.PagerPagesAdapter
import dc.PagerViewModel
import app.payment.ui.ToolbarActivity
import app.payment.ui.ToolbarFragment
import notification.SnackbarBuilder
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import javax.inject.Inject
import navigation.MainNavigationEventHandler
import kb.AccountFragment
import lc.ActiveSessionFragment
import app.nearby.FindParkingFragment
import sd.PageChangeCallback
import td.SessionStore
import app.ui.binding.PagerBinding

class PagerActivity : ToolbarActivity() {

  private lateinit var pagerBinding: PagerBinding

  /**
   * Written by each successful account load and read by every index mapping, so it has to be set
   * before setupPages runs.
   */
  private var hasAccountLabel = false

  private val pageChangeListener = PageChangeListener()

  private lateinit var snackbarBuilder: SnackbarBuilder

  @Inject lateinit var viewModel: PagerViewModel

  @Inject lateinit var mainNavigationEventHandler: MainNavigationEventHandler

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    pagerBinding = PagerBinding.inflate(layoutInflater)
    setContentView(pagerBinding.root)

    snackbarBuilder = SnackbarBuilder(this)
    // An account key already present in shared preferences is overwritten through SessionStore
    // before account data is observed.
    if (sharedPreferences().contains("accountKey")) {
      SessionStore(sharedPreferences()).saveAccountKey("")
    }

    // Non-SUCCESS results are skipped, and each SUCCESS builds a new adapter. For example, a
    // non-premium account with a non-empty label gives setupPages(true) and three pages.
    viewModel.accountData().observe(this) { details ->
      if (details.status != Status.SUCCESS) {
        return@observe
      }

      val hasPremiumAccess = details.data?.isPremium() ?: false
      val accountLabel = details.data?.accountLabel()
      hasAccountLabel = !accountLabel.isNullOrEmpty()
      setupPages(hasPremiumAccess || hasAccountLabel)
    }
  }

  override fun getScreenName() = "core_navigation"

  /**
   * Only an explicit false navigates; true and null are ignored.
   */
  private val loggedOutObserver =
    Observer<Boolean> { loggedIn ->
      if (loggedIn == false) {
        mainNavigationEventHandler.navigateToLogin(this)
      }
    }

  override fun onResume() {
    super.onResume()
    viewModel.isLoggedIn().reObserve(this, loggedOutObserver)
  }

  override fun onDestroy() {
    // During a configuration change such as rotation the adapter is kept; it is cleared only when
    // the activity is really being destroyed.
    if (!isChangingConfigurations) {
      pagerBinding.pager.adapter = null
    }

    super.onDestroy()
  }

  private fun setCurrentPage(page: Int) {
    // Passing false jumps straight to the page without the smooth-scroll animation.
    pagerBinding.pager.setCurrentItem(page, false)
  }

  private fun setupPages(hasPremiumAccess: Boolean) {
    val pages =
      if (hasPremiumAccess) listOf<ToolbarFragment>(FindParkingFragment(), ActiveSessionFragment(), AccountFragment())
      else listOf<ToolbarFragment>(ActiveSessionFragment(), AccountFragment())

    pagerBinding.pager.adapter = PagerPagesAdapter(this, pages)
    // Making the limit equal to the page count keeps every page's fragment alive while the user
    // moves between pages.
    pagerBinding.pager.offscreenPageLimit = pages.size

    showPage(PagerPage.ACTIVE_SESSION)
    // The one listener is taken off first, so a later SUCCESS does not register it twice.
    pagerBinding.pager.unregisterOnPageChangeCallback(pageChangeListener)
    pagerBinding.pager.registerOnPageChangeCallback(pageChangeListener)
  }

  fun showPage(page: PagerPage) {
    // The index is chosen only once the session check answers. For example, ACCOUNT with no
    // session and no label gives index 1, but with a label it gives index 2.
    viewModel.observeSessionChecked { hasSession ->
      // The find-parking page is only present in the first layout, shifting the other indices by one
      when {
        hasSession || hasAccountLabel -> when (page) {
          PagerPage.FIND_PARKING -> setCurrentPage(0)
          PagerPage.ACTIVE_SESSION -> setCurrentPage(1)
          PagerPage.ACCOUNT -> setCurrentPage(2)
        }
        else -> when (page) {
          PagerPage.ACTIVE_SESSION -> setCurrentPage(0)
          PagerPage.ACCOUNT -> setCurrentPage(1)
          else -> setCurrentPage(0)
        }
      }
    }
  }

  override fun onBackPressed() {
    // A screen opened over the current page closes first.
    val page = supportFragmentManager.findFragmentByTag("f${pagerBinding.pager.currentItem}")
    // If either fragment reports that it handled back, nothing else runs.
    if ((page as? ActiveSessionFragment)?.handleBack() == true || (page as? AccountFragment)?.handleBack() == true) return
    viewModel.observeSessionChecked { hasSession ->
      when {
        // In three pages, back from find parking (0) or account (2) returns to active session (1).
        // Back on 1 falls through to the default behaviour.
        hasSession || hasAccountLabel -> when (pagerBinding.pager.currentItem) {
          0 -> showPage(PagerPage.ACTIVE_SESSION)
          2 -> showPage(PagerPage.ACTIVE_SESSION)
          else -> super.onBackPressed()
        }
        else -> when (pagerBinding.pager.currentItem) {
          // In two pages only the account page (1) goes back to active session (0).
          1 -> showPage(PagerPage.ACTIVE_SESSION)
          else -> super.onBackPressed()
        }
      }
    }
  }

  enum class PagerPage {
    FIND_PARKING, ACTIVE_SESSION, ACCOUNT
  }

  inner class PageChangeListener : PageChangeCallback() {

    override fun onPageSelected(position: Int) {
      super.onPageSelected(position)

      // Positions without a matching branch keep this initial value and are still logged.
      var trackName = ""

      viewModel.observeSessionChecked { hasSession ->
        if (hasSession || hasAccountLabel) {
          when (position) {
            1 -> trackName = when {
              // The same page logs a different name depending on whether it was reached by tapping
              // or by dragging.
              !isUserDragging -> "account_exit_tap"
              else -> "account_exit_swipe"
            }
            2 -> trackName = when {
              !isUserDragging -> "account_myaccount"
              else -> "account_swipe"
            }
          }
        } else {
          when (position) {
            0 -> trackName = when {
              !isUserDragging -> "account_exit_tap"
              else -> "account_exit_swipe"
            }
            1 -> trackName = when {
              !isUserDragging -> "account_myaccount"
              else -> "account_swipe"
            }
          }
        }

        // The event is logged with a new, empty Bundle once the session check has chosen the name.
        logEvent(trackName, Bundle())
      }
    }
  }
}
