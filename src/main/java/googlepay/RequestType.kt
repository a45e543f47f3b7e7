package googlepay

/** Which Google Pay request [PaymentDataRequestBuilder.build] makes. */
enum class RequestType {
    ReadyToPay, PaymentData
}
