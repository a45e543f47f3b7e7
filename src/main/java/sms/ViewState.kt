package sms

import io.parking.core.data.user.UserType

/** What the SMS preferences screen shows. */
sealed class ViewState

/** The settings the server holds, with the number split into its country and national part. */
data class StoredModel(
    val userType: UserType,
    val countryIso: String?,
    val phone: String,
    val receiptsEnabled: Boolean,
    val remindersEnabled: Boolean
) : ViewState()

/** A number typed before the screen was recreated. */
data class PhoneModel(val userType: UserType, val countryIso: String?, val phone: String) : ViewState()

object PhoneRequired : ViewState()
object ServerError : ViewState()
object ShowProgress : ViewState()
object HideProgress : ViewState()
object CloseScreen : ViewState()

data class SavedPhoneState(val countryIso: String, val phone: String)

data class PhoneSubmission(
    val nationalPhone: String,
    val phoneWithCode: String,
    val receiptsEnabled: Boolean,
    val remindersEnabled: Boolean
)
