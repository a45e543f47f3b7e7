package io.parking.core.data.user

/**
 * The signed-in user's account.
 */
data class User(
    val id: Long?,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val paypalId: Long? = null
)

/** How a user signs in. */
enum class UserType { PHONE, EMAIL }

/** Phone users sign in by phone; users without a phone by e-mail. */
val User.userType: UserType?
    get() = when {
        !phone.isNullOrEmpty() -> UserType.PHONE
        !email.isNullOrEmpty() -> UserType.EMAIL
        else -> null
    }
