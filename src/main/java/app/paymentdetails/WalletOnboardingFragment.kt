/*
 * Drives the wallet step of onboarding on top of the shared wallet-selection screen. Offers come
 * from the view model and are kept in a field. They are mapped to wallet items for the base class,
 * and the later overrides look offers up by the id of the first wallet item. When there is no
 * already-selected payment item, the quote step loads cards and preselects the first one the offer
 * accepts. The amount row opens a picker whose choice is stored in the shared view model.
 * Confirming navigates to card selection with the chosen offer's accepted cards. Offers must have
 * loaded successfully before those lookups can find anything.
 */
package app.paymentdetails

import format.CurrencyFormatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.passportparking.mobile.parkomaha.R
import onboarding.OnBoardingNavigationEventHandler
import javax.inject.Inject
import notification.SnackbarMessage
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.wallet.Offer
import reload.reloadAmountPickerSheet
import checkoutmethod.CardMethod
import app.payments.wallet.WalletModels
import app.payments.wallet.WalletSelectionFragment
import viewbinding.ViewBindingDelegateFactory
import app.ui.binding.ViewNewWalletOnboardingBinding
import io.parking.core.ui.widgets.LoadingButton

class WalletOnboardingFragment : WalletSelectionFragment() {

  @Inject
  lateinit var onBoardingNavigationEventHandler: OnBoardingNavigationEventHandler

  /**
   * Set only on a successful offers load. While it is null, every offer lookup in this class
   * yields null.
   */
  private var offers: List<Offer>? = null

  val viewNewWalletOnboardingBinding: ViewNewWalletOnboardingBinding by
      ViewBindingDelegateFactory.create(this, ViewNewWalletOnboardingBinding::bind)

  private var screenName: String = "select_wallet_onboarding"

  override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
    // pbOffers is the offers' spinner alone: its button is hidden, so it takes no room when not loading
    return inflater.inflate(R.layout.view_new_wallet_onboarding, container, false).apply {
      findViewById<LoadingButton>(R.id.pbOffers).button.isVisible = false
    }
  }

  /**
   * The confirm button is wired to paymentClickListener.
   */
  override fun getConfirmClickListener(): View.OnClickListener = paymentClickListener

  override fun requestWalletOffers(callback: (List<WalletModels.WalletItem>?, Quote?) -> Unit) {
    viewModel.getOffersLiveData().observe(this) {
      when (it.status) {
        Status.SUCCESS -> {
          showWalletInfo()
          viewNewWalletOnboardingBinding.pbOffers.setLoading(false)
          offers = it.data

          // Each offer becomes an OFFER-keyed item carrying its id, currency, initial fee and
          // name, with the other fields null. A null data list passes null items to the callback.
          val items = it.data?.map { offer ->
            WalletModels.WalletItem(
                offer.id,
                PaymentOption.PaymentOptionKeys.OFFER.name,
                offer.currency,
                null,
                offer.initialCharge.fee,
                offer.name,
                null,
                null
            )
          }
          callback(items, null)
        }

        Status.ERROR -> {
          viewNewWalletOnboardingBinding.pbOffers.setLoading(false)
          // On failure the callback gets null for both the items and the quote.
          callback(null, null)
        }

        Status.LOADING -> viewNewWalletOnboardingBinding.pbOffers.setLoading(true)

        else -> { }
      }
    }
  }

  override fun getControllerName(): String = screenName

  override fun showWalletItems(view: View, list: List<WalletModels.WalletItem>) {
    super.showWalletItems(view, list)
    walletAdapter?.setCaptionEnabled(true)
  }

  override fun observeQuote(view: View, quote: Quote?, walletItems: List<WalletModels.WalletItem>) {
    // The first wallet item is treated as the selected offer.
    val selectedOffer = offers?.firstOrNull { it.id == walletItems[0].id }
    // Show the already selected payment item, otherwise load the cards and select the first one
    if (paymentSharedViewModel.selectedPaymentItem.value?.apply {
          paymentSelector.setPaymentItem(this)
        } == null
    ) {

      viewModel.getCardsLiveData(true).observe(this) { resource ->
        when (resource.status) {
          Status.SUCCESS -> {
            // If selectedCardId is set, only the card with that id survives. For example, an id of
            // 5 keeps just card 5. With no id set, all cards pass.
            val cards = resource.data?.filter { card ->
              viewModel.selectedCardId?.let {
                card.id == it
              } ?: true
            }

            // Stays null when no offer matched, so no card gets preselected.
            val acceptableCards = selectedOffer?.let { offer ->
              cards?.filter { card ->
                offer.paymentMethods.contains(card.type)
              }
            }

            // The first remaining card that the offer accepts becomes the payment item on both the
            // selector and the view model; none selects nothing.
            acceptableCards?.firstOrNull()?.let {
              CardMethod(it).apply { paymentSelector.setPaymentItem(this) }.also {
                viewModel.setPaymentItem(it)
              }
            }
          }
          else -> { }
        }
      }
    }

    // Open the payment methods of the selected offer
    with(paymentSelector) {
      // The click listener is set whether or not cards were loaded.
      setOnClickListener { onOfferPaymentMethodsClicked(selectedOffer, it) }
    }
  }

  override fun onWalletItemsLoaded(view: View, walletItems: List<WalletModels.WalletItem>) {
    // Returns early when offers are not loaded or no offer matches the first item's id.
    val selectedOffer = offers?.firstOrNull { it.id == walletItems[0].id } ?: return
    with(viewNewWalletOnboardingBinding.dPaymentView) {
      // Shows the chosen charge option if one is set, otherwise the offer's initial charge.
      tvOfferAmount.text = CurrencyFormatter.format(
          paymentSharedViewModel.chargeOption?.value ?: selectedOffer.initialCharge.value,
          selectedOffer.currency,
          view.context)

      layoutOfferAmount.setOnClickListener { onOfferPickerClicked(selectedOffer, it) }
    }
  }

  /**
   * Empty on purpose, so the base screen's payment view updates do nothing here.
   */
  override fun updatePaymentView(
    view: View,
    currency: String,
    amount: Float?,
    fee: Float
  ) {
  }

  private var paymentClickListener = View.OnClickListener { view ->
    val paymentMethod = viewNewWalletOnboardingBinding.paymentSelector.getPaymentItem()
    if (paymentMethod == null) {
      // Falls back to the literal English message when resources are unavailable.
      this.enqueueNotification(
          SnackbarMessage.create(
              resources?.getString(R.string.error_payment_type_required) ?: "Please select a valid payment type to continue"
          )
      )
    } else {
      val paymentItem = viewModel.paymentItemLiveData.value
      val selectedOffer = paymentSharedViewModel.selectedWalletItem

      if (paymentItem != null && selectedOffer != null) {
        // Accepted cards come from the selected offer; null or empty shows an error instead of
        // navigating.
        val acceptedCards = offers?.firstOrNull { it.id == selectedOffer.id }?.acceptedCards
        if (acceptedCards.isNullOrEmpty()) {
          showError(R.string.wallet_offers_loading_failed)
        } else {
          onBoardingNavigationEventHandler.showCardSelection(
              router,
              acceptedCards
          )
        }
      }
    }
  }

  private fun showWalletInfo() {
    viewNewWalletOnboardingBinding.apply {
      // The wallet_info string is formatted with the app name.
      walletInfoText.text = resources?.getString(
          R.string.wallet_info
          , getString(R.string.app_name)
      )

      walletInfoText.isVisible = true
      paymentSelector.isVisible = true
    }
  }

  private fun onOfferPaymentMethodsClicked(
    selectedOffer: Offer?,
    view: View
  ) {
    // Passes the current selected payment item and the offer's payment methods. Both may be null.
    onBoardingNavigationEventHandler.showPaymentMethods(
        router,
        this,
        paymentSharedViewModel.selectedPaymentItem.value,
        selectedOffer?.paymentMethods
    )
  }

  private fun onOfferPickerClicked(selectedItem: Offer, view: View) {
    reloadAmountPickerSheet(
        view.context,
        { index ->
          selectedItem.chargeOptions[index].let {
            with(viewNewWalletOnboardingBinding.dPaymentView.tvOfferAmount) {
              // Picking index i shows chargeOptions[i] formatted in the offer's currency.
              text = CurrencyFormatter.format(
                  it.value,
                  selectedItem.currency,
                  view.context
              )
            }
            // Stored so that onWalletItemsLoaded and the next picker opening reflect this choice.
            paymentSharedViewModel.chargeOption = it
          }
        },
        {
          with(selectedItem.offerChargeOptions) {
            options = this
            // This is the index of the option whose amount equals the current charge, or the
            // initial charge if none is chosen. For example, amounts 10, 20, 50 with a current
            // charge of 20 give 1. No match gives -1.
            selectedIndex = (
                this.indexOfFirst { option ->
                  option.amount == (paymentSharedViewModel.chargeOption?.value
                      ?: selectedItem.initialCharge.value)
                }
            )
          }
        }
    ).show()
  }
}
