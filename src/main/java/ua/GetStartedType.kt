package ua

/** What the get-started screen asks the user for first. */
enum class GetStartedType { EMAIL, PHONE }
