/*
 * Declares one callback for each outcome of a payment authorisation: failure with error texts,
 * success with the server's response, or cancellation.
 */
package cynelia.com.occasio.api.retrofit.requests

import cynelia.com.occasio.scream.schema.collections.StaticDefinedCollection

/**
 * Hears the outcome of a payment authorisation.
 */
interface AuthPaymentListener {
    fun onPaymentFailure(errors: StaticDefinedCollection<*>?)
    fun onPaymentSuccess(response: APIAuthorizePaymentRequest.PaymentResponse?)
    fun onPaymentCancelled()
}
